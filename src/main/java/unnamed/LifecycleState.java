/*
 * Ordered lifecycle states; for example, RESUMED.isAtLeast(STARTED) is true because comparison
 * follows declaration order.
 */
package unnamed;

public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED,
    ;

    public boolean isAtLeast(LifecycleState state) {
        return compareTo(state) >= 0;
    }
}
