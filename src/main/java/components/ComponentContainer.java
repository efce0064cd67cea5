package components;

import java.util.Set;

/**
 * Hands a component factory the dependencies the component declared.
 */
public interface ComponentContainer {

	<T> T get(Class<T> anInterface);

	<T> Set<T> setOf(Class<T> anInterface);
}
