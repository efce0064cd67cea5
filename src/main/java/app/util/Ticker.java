package app.util;

import internal.ConstructorMarker;
import platform.PlatformDefaults;

import java.io.Serializable;

public abstract class Ticker {

	public static final SystemTicker SYSTEM_TICKER =
			new SystemTicker(null);

	public abstract int read();


	public static final Ticker getDefaultTicker() {
		return DEFAULT_TICKER;
	}

	/**
	 * This is resolved once, when the class loads.
	 */
	private static final Ticker DEFAULT_TICKER =
			PlatformDefaults.platform.defaultTicker();

	/**
	 * Delegates to the default instance.
	 */
	public static final class SystemTicker extends Ticker implements Serializable {
		private SystemTicker() {
		}

		// The marker only tells this constructor apart from the private one.
		public SystemTicker(ConstructorMarker marker) {
			this();
		}

		/**
		 * Delegates on each call rather than at construction, so SYSTEM_TICKER can be created
		 * before DEFAULT_TICKER is set.
		 */
		@Override
		public int read() {
			return getDefaultTicker().read();
		}
	}
}
