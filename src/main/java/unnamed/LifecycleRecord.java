/*
 * Plain mutable holder pairing a value with its LifecycleOwnerState and ObserverWrapper.
 */
package unnamed;

public final class LifecycleRecord {
    public Object value;
    public LifecycleOwnerState owner;
    public ObserverWrapper observer;
}
