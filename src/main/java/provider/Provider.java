package provider;

/**
 * Supplies an instance of T on request.
 */
public interface Provider<T> {

	T get();
}
