/*
 * Components are made only through Builder, which collects dependencies in insertion order in a
 * LinkedHashSet and refuses to build without a factory. build() copies the set, so adding to the
 * builder afterwards does not change a component already built, and the component exposes that
 * copy read-only.
 */
package components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes how to build an instance of T: the dependencies it needs and the factory that makes it.
 */
public final class Component<T> {

	private final Set<Dependency> dependencies;
	private final ComponentFactory<T> factory;

	private Component(Set<Dependency> dependencies, ComponentFactory<T> factory) {
		this.dependencies = Collections.unmodifiableSet(dependencies);
		this.factory = factory;
	}

	/**
	 * The class argument only fixes T; its value is not used.
	 */
	public static <T> Builder<T> builder(Class<T> anInterface) {
		return new Builder<>();
	}

	public Set<Dependency> getDependencies() {
		return dependencies;
	}

	public ComponentFactory<T> getFactory() {
		return factory;
	}

	public static final class Builder<T> {

		private final Set<Dependency> dependencies = new LinkedHashSet<>();
		private ComponentFactory<T> factory;

		private Builder() {
		}

		public Builder<T> add(Dependency dependency) {
			dependencies.add(dependency);
			return this;
		}

		public Builder<T> factory(ComponentFactory<T> factory) {
			this.factory = factory;
			return this;
		}

		public Component<T> build() {
			if (factory == null) {
				throw new IllegalStateException("Missing required property: factory.");
			}
			// A fresh copy per build keeps components built from one builder independent of each
			// other.
			return new Component<>(new LinkedHashSet<>(dependencies), factory);
		}
	}
}
