/*
 * Checks that the heartbeat answer depends on when the SDK's entry and the global entry were last
 * recorded. HeartbeatInfoImpl is made through its own component factory, then stored timestamps
 * are backdated in its shared preferences to move time forward for one entry at a time.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Set;

import components.ComponentContainer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatInfoImplTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void answersOncePerDayPerSdkAndGlobally() {
		Context app = RuntimeEnvironment.getApplication();
		// The container hands back the application for any class asked for, so the factory's
		// single-instance dependencies must be types the application is; a set dependency gets an
		// empty set.
		HeartbeatInfo info = HeartbeatInfoImpl.component().getFactory().create(new ComponentContainer() {
			@Override
			public <T> T get(Class<T> anInterface) {
				return anInterface.cast(app);
			}

			@Override
			public <T> Set<T> setOf(Class<T> anInterface) {
				return Collections.emptySet();
			}
		});
		// Nothing recorded yet gives COMBINED; asking again at once gives NONE; sdk-b is new while
		// the global entry was just recorded, giving SDK.
		assertEquals(HeartbeatInfo.HeartbeatType.COMBINED, info.getHeartbeatType("sdk-a"));
		assertEquals(HeartbeatInfo.HeartbeatType.NONE, info.getHeartbeatType("sdk-a"));
		assertEquals(HeartbeatInfo.HeartbeatType.SDK, info.getHeartbeatType("sdk-b"));

		// A day passes for the SDK's entry only, then for the global one only.
		SharedPreferences prefs = app.getSharedPreferences(HeartbeatStore.PREFERENCES_NAME, 0);
		long now = System.currentTimeMillis();
		// Backdating only sdk-a's entry by one day makes just that entry due, so the answer is SDK
		// and the global entry is untouched.
		prefs.edit().putLong(HeartbeatStore.SDK_KEY_PREFIX + "sdk-a", now - DAY).commit();
		assertEquals(HeartbeatInfo.HeartbeatType.SDK, info.getHeartbeatType("sdk-a"));
		prefs.edit().putLong(HeartbeatStore.GLOBAL_KEY, now - DAY).commit();
		// With the global entry backdated too but sdk-a just recorded again, only the global one
		// is due.
		assertEquals(HeartbeatInfo.HeartbeatType.GLOBAL, info.getHeartbeatType("sdk-a"));
	}
}
