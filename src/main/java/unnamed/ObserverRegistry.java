/*
 * Records every iterator it hands out as a weak key in a WeakHashMap, so entries disappear once
 * callers drop them.
 */
package unnamed;

import java.util.Iterator;
import java.util.WeakHashMap;

public class ObserverRegistry implements Iterable {
    public final WeakHashMap observers = new WeakHashMap();

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // Each call registers a fresh EmptyIterator under the value FALSE before returning it.
        EmptyIterator emptyIterator = new EmptyIterator();
        this.observers.put(emptyIterator, Boolean.FALSE);
        return emptyIterator;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any other ObserverRegistry compares equal; both iterators here are created only for
        // their registration effect.
        if (obj instanceof ObserverRegistry) {
            ObserverRegistry observerRegistry = (ObserverRegistry) obj;
            observerRegistry.getClass();
            Iterator it = iterator();
            Iterator it2 = observerRegistry.iterator();
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        iterator();
        // A constant hash of 0 stays consistent with equals.
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        // Always yields "[]".
        iterator();
        sb.append("]");
        return sb.toString();
    }
}
