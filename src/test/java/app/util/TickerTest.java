/*
 * Checks that a reading from getDefaultTicker taken 20 ms after one from SYSTEM_TICKER is at least
 * 20 larger, so the two read the same millisecond clock.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TickerTest {

	@Test
	public void defaultTickerAdvances() throws InterruptedException {
		int before = Ticker.SYSTEM_TICKER.read();
		Thread.sleep(20);
		int after = Ticker.getDefaultTicker().read();
		assertTrue(after - before >= 20);
	}
}
