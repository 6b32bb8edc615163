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
        if (dispatchSignal) {
            deliverySignal = true;
            return;
        }
        // The do-while repeats delivery for as long as a nested call set deliverySignal, so the
        // last pass carries the newest data.
        dispatchSignal = true;
        do {
            deliverySignal = false;
            ObserverRegistry registry = this.observers;
            SingleUseIterator iterator = new SingleUseIterator(registry);
            registry.observers.put(iterator, Boolean.FALSE);
            iterator.hasNext();
        } while (deliverySignal);
        dispatchSignal = false;
    }
}
