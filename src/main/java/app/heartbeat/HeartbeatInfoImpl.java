/*
 * Decides which heartbeat kind is due for an SDK by asking a HeartbeatStore two questions at one
 * instant. component() registers a factory that needs a Context and a set of HeartbeatSource; the
 * container resolves both and passes them to create, which calls the private constructor. That
 * constructor wraps the store lookup in a Lazy and builds a one-thread executor, then hands both
 * to the package-private constructor. The package-private constructor stores only the provider.
 * getHeartbeatType reaches the store through that provider.
 */
package app.heartbeat;

import android.content.Context;

import provider.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import components.Component;
import components.ComponentContainer;
import components.Dependency;
import components.Lazy;

public class HeartbeatInfoImpl implements HeartbeatInfo {

	/**
	 * Every thread this factory makes is named "heartbeat-information-executor", so the executor's
	 * worker can be picked out in thread dumps.
	 */
	private final static ThreadFactory
			THREAD_FACTORY =
			runnable -> newThread(runnable);

	private Provider<HeartbeatStore> mHeartbeatProvider;


	private HeartbeatInfoImpl(final Context applicationContext, Set<HeartbeatSource> set) {

		// With core size 0, max 1 and an unbounded queue, tasks queue up and run one at a time on
		// at most one thread, which ends after 30 seconds idle.
		this(
					new Lazy(() -> getHeartbeatInstance(applicationContext)),
					set,
					new ThreadPoolExecutor(
							/* corePoolSize= */ 0,
							/* maximumPoolSize= */ 1,
							/* keepAliveTime= */ 30,
							TimeUnit.SECONDS,
							new LinkedBlockingQueue<>(),
							THREAD_FACTORY));
	}

	HeartbeatInfoImpl(Provider<HeartbeatStore> mHeartbeatProvider, Set<HeartbeatSource> ps, Executor backgroundExecutor) {
		this.mHeartbeatProvider = mHeartbeatProvider;
	}

	/**
	 * The factory runs only after the container has resolved the required Context and the set of
	 * HeartbeatSource declared here.
	 */
	public static Component<HeartbeatInfo> component() {
		return Component.builder(HeartbeatInfo.class)
				.add(Dependency.required(Context.class))
				.add(Dependency.setOf(HeartbeatSource.class))
				.factory(container -> {return HeartbeatInfoImpl.create(container);})
				.build();
	}

	private static HeartbeatInfo create(ComponentContainer container) {
		return new HeartbeatInfoImpl(
				container.get(Context.class),
				container.setOf(HeartbeatSource.class));
	}

	private static HeartbeatStore getHeartbeatInstance(Context applicationContext) {
		return HeartbeatStore.getInstance(applicationContext);
	}

	private static Thread newThread(Runnable runnable) {
		return new Thread(runnable, "heartbeat-information-executor");
	}

	@Override
	public HeartbeatType getHeartbeatType(String heartbeatSDK) {
		// Both checks use this one timestamp, so the SDK and global decisions are judged against
		// the same instant.
		long currentHeartBeatTime = System.currentTimeMillis();
		boolean shouldSendSDKHeartBeat =
				mHeartbeatProvider
						.get()
						.shouldSendSdkHeartbeat(heartbeatSDK, currentHeartBeatTime);

		boolean shouldSendSendHeartBeat =
				mHeartbeatProvider.get().shouldSendGlobalHeartbeat(currentHeartBeatTime);

		// Example: SDK due and global not due gives SDK (code 1); both due gives COMBINED (code
		// 3); neither gives NONE.
		if (shouldSendSDKHeartBeat && shouldSendSendHeartBeat) {
			return HeartbeatType.COMBINED;
		} else if (shouldSendSendHeartBeat) {
			return HeartbeatType.GLOBAL;
		} else if (shouldSendSDKHeartBeat) {
			return HeartbeatType.SDK;
		}

		return HeartbeatType.NONE;
	}

}
