/*
 * Checks that ThreadLocalRandomSource returns one Random per thread: the same object on repeat
 * calls from a thread, a different one from another thread.
 */
package app.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadLocalRandomSourceTest {

	@Test
	public void eachThreadKeepsItsOwnRandom() throws InterruptedException {
		ThreadLocalRandomSource source = new ThreadLocalRandomSource();
		Random mine = source.getRandom();
		assertSame(mine, source.getRandom());

		AtomicReference<Random> other = new AtomicReference<>();
		Thread thread = new Thread(() -> other.set(source.getRandom()));
		thread.start();
		// join makes the other thread's write visible before the assertion reads it.
		thread.join();
		assertNotSame(mine, other.get());
	}
}
