package internal;

/**
 * Only a parameter type that tells one constructor apart from another; it has no instances.
 */
public final class ConstructorMarker {

	private ConstructorMarker() {
	}
}
