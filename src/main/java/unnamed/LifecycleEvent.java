/*
 * Lifecycle events in a fixed order, with ON_ANY last after ON_DESTROY.
 */
package unnamed;

public enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_ANY,
    ;
}
