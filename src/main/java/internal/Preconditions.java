package internal;

public final class Preconditions {

	private Preconditions() {
	}

	/**
	 * Throws a NullPointerException naming the expression when the value is null.
	 */
	public static void checkNotNull(Object value, String expression) {
		if (value == null) {
			throw new NullPointerException(expression + " must not be null");
		}
	}
}
