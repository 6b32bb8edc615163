/*
 * Stores a new value on the main thread and notifies observers, folding any dispatch that arrives
 * during delivery into another pass.
 */
package unnamed;

public class ReentrantDispatcher extends ObservableValue {
    public final void dispatch(Object value) {
        ObservableValue.assertMainThread();
        this.data = value;

        // a dispatch requested while one is running is folded into another pass
        if (inDispatch) {
            redispatch = true;
            return;
        }
        // The do-while repeats delivery for as long as a nested call set redispatch, so the
        // last pass carries the newest data.
        inDispatch = true;
        do {
            redispatch = false;
            ObserverRegistry registry = this.observers;
            SingleUseIterator iterator = new SingleUseIterator(registry);
            registry.observers.put(iterator, Boolean.FALSE);
            iterator.hasNext();
        } while (redispatch);
        inDispatch = false;
    }
}
