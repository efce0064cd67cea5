package platform;

import app.util.Ticker;

/**
 * Platform-specific defaults, reached through the single instance in {@link #platform}.
 */
public class PlatformDefaults {

	public static final PlatformDefaults platform = new PlatformDefaults();

	/**
	 * A ticker that reads the system's monotonic clock in milliseconds. It must not be
	 * Ticker.SYSTEM_TICKER, which delegates back to this one.
	 */
	public Ticker defaultTicker() {
		return new ClockTicker();
	}

	private static final class ClockTicker extends Ticker {
		@Override
		public int read() {
			return (int) (System.nanoTime() / 1000000L);
		}
	}
}
