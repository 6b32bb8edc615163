/*
 * An empty final subclass of ObserverSet that adds no members of its own.
 */
package unnamed;

public final class BaseScreenHolder extends ObserverSet {}
