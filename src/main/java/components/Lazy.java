package components;

import provider.Provider;

/**
 * A Provider that asks its delegate once, on the first get(), and keeps the value.
 */
public class Lazy<T> implements Provider<T> {

	private volatile Provider<T> delegate;
	private volatile T instance;

	public Lazy(Provider<T> delegate) {
		this.delegate = delegate;
	}

	@Override
	public T get() {
		T result;
		if (delegate != null) {
			synchronized (this) {
				if (delegate != null) {
					result = delegate.get();
					instance = result;
					// The delegate is dropped so that it, and what it captured, can be collected.
					delegate = null;
				} else {
					result = instance;
				}
			}
		} else {
			result = instance;
		}
		return result;
	}
}
