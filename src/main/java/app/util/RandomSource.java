package app.util;

import java.util.Random;

/**
 * A source of a java.util.Random to draw numbers from.
 */
public abstract class RandomSource {

	public abstract Random getRandom();
}
