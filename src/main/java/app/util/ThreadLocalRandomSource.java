/*
 * Returns the object held by randomStorage as a Random, after checkNotNull rejects a null value.
 */
package app.util;

import internal.Preconditions;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {

	private final RandomThreadLocal randomStorage = new RandomThreadLocal();

	@Override
	public Random getRandom() {
		Object impl = randomStorage.get();
		Preconditions.checkNotNull(impl, "implStorage.get()");
		return (Random) impl;
	}
}
