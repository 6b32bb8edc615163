/*
 * An iterator that yields nothing: hasNext always returns false, and next returns null, clearing
 * isPending on its first call.
 */
package unnamed;

import java.util.Iterator;

public final class OnceIterator implements Iterator {
    public boolean isPending;
    public final ObserverSet enabled;

    public OnceIterator(ObserverSet observerSet) {
        this.enabled = observerSet;
        this.isPending = true;
    }

    @Override
    public boolean hasNext() {
        if (this.isPending) {
            // getClass throws NullPointerException when the set is null, so a null set fails here
            // while the iterator is still pending.
            this.enabled.getClass();
        }
        return false;
    }

    @Override
    public Object next() {
        if (this.isPending) {
            this.isPending = false;
            ObserverSet set = this.enabled;
            set.getClass();
            return null;
        }
        return null;
    }
}
