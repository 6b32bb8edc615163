/*
 * An Iterable whose iterator is always empty. Each call creates a new EmptyIterator and records it
 * as a weak key in observers, so an entry goes away once its iterator is unreachable. toString,
 * hashCode and equals each register an iterator. Because equals holds for any two ObserverSets,
 * hashCode returns the constant 0 to stay consistent with it.
 */
package unnamed;

import java.util.Iterator;
import java.util.WeakHashMap;

public class ObserverSet implements Iterable {
    /**
     * Weak keys mean registering an iterator here does not keep it alive.
     */
    public final WeakHashMap observers = new WeakHashMap();

    @Override
    public Iterator iterator() {
        EmptyIterator emptyIterator = new EmptyIterator();
        this.observers.put(emptyIterator, Boolean.FALSE);
        return emptyIterator;
    }

    // The iterators never yield elements, so the contents are always empty.
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("[");
        this.iterator();
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public final int hashCode() {
        // The result is always 0, whatever has been registered.
        this.iterator();
        return 0;
    }

    public final boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof ObserverSet)) {
            return false;
        }
        ObserverSet set = (ObserverSet) object;
        this.iterator();
        set.iterator();
        return true;
    }
}
