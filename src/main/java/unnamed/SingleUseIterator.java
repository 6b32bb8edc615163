/*
 * Iterator that never yields an element: hasNext always returns false and next returns null.
 * pending starts true and the first next call clears it. While pending is set, both methods call
 * getClass on owner, which throws if owner is null.
 */
package unnamed;

import java.util.Iterator;

public final class SingleUseIterator implements Iterator {
    public boolean pending;
    public final ObserverRegistry owner;

    @Override
    public final boolean hasNext() {
        if (pending) {
            owner.getClass();
        }
        return false;
    }

    @Override
    public final Object next() {
        if (!pending) {
            return null;
        }
        pending = false;
        owner.getClass();
        return null;
    }

    public SingleUseIterator(ObserverRegistry observerRegistry) {
        this.owner = observerRegistry;
        this.pending = true;
    }
}
