package components;

/**
 * Creates a component's instance from its container.
 */
public interface ComponentFactory<T> {

	T create(ComponentContainer container);
}
