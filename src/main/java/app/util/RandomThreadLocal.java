package app.util;

import java.util.Random;

/**
 * Gives each thread its own Random, created on the thread's first get().
 */
final class RandomThreadLocal extends ThreadLocal<Random> {

	@Override
	protected Random initialValue() {
		return new Random();
	}
}
