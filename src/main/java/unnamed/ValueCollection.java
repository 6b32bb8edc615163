package unnamed;

import java.util.Collection;
import java.util.Iterator;

/**
 * Live view over the adapter's values. Reads and removals go straight to the adapter, and
 * additions are rejected. Every access passes 1 as the selector, so all methods read the same
 * entries.
 */
public final class ValueCollection implements Collection {
    public final CollectionAdapter service;

    public ValueCollection(CollectionAdapter collectionAdapter) {
        this.service = collectionAdapter;
    }

    /**
     * @return {@code true} if {@code this} contains {@code value}
     */
    @Override
    public boolean contains(Object value) {
        return service.indexOfValue(value) >= 0;
    }

    /**
     * Returns the number of values in this collection.
     */
    @Override
    public int size() {
        // findNullIndex is the element count that size, isEmpty, toArray and both bulk removals
        // rely on.
        return service.findNullIndex();
    }

    @Override
    public Iterator iterator() {
        return new IndexedIterator(service, 1);
    }

    /**
     * Adding operation not supported.
     */
    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adding operation not supported.
     */
    @Override
    public boolean add(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes the given object if it is found.
     *
     * @param object The object to remove.
     * @return {@code true} if the object was found and removed.
     */
    @Override
    public boolean remove(Object object) {
        CollectionAdapter collectionAdapter = service;
        int index = collectionAdapter.indexOfValue(object);
        if (index >= 0) {
            collectionAdapter.removeAt(index);
            return true;
        }
        return false;
    }

    /**
     * Removes all elements that are contained in the given collection.
     *
     * @return {@code true} if elements were removed.
     * @param collection specifies which elements to remove.
     */
    @Override
    public boolean removeAll(Collection collection) {
        boolean removed = false;
        CollectionAdapter collectionAdapter = service;
        int i = 0;
        int count = collectionAdapter.findNullIndex();
        while (i < count) {
            if (collection.contains(collectionAdapter.valueAt(i, 1))) {
                collectionAdapter.removeAt(i);
                removed = true;
                // The loop assumes removeAt shifts later entries down by one. Stepping i back and
                // shrinking count re-examines slot i, so no element is skipped after a removal.
                --i;
                --count;
            }
            ++i;
        }
        return removed;
    }

    /**
     * Removes all elements that are not contained in the given collection.
     *
     * @param collection The collection of elements to keep.
     * @return {@code true} if elements were removed.
     */
    @Override
    public boolean retainAll(Collection collection) {
        boolean removed = false;
        CollectionAdapter collectionAdapter = service;
        int i = 0;
        int count = collectionAdapter.findNullIndex();
        while (i < count) {
            if (!collection.contains(collectionAdapter.valueAt(i, 1))) {
                collectionAdapter.removeAt(i);
                removed = true;
                // Same index rewind as in removeAll.
                --i;
                --count;
            }
            ++i;
        }
        return removed;
    }

    /**
     * @return {@code true} if every element of the given collection is contained in this one.
     * @param collection The collection of objects to check.
     */
    @Override
    public boolean containsAll(Collection collection) {
        // An empty argument returns true.
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (this.contains(iterator.next())) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return service.findNullIndex() == 0;
    }

    @Override
    public Object[] toArray(Object[] objectArray) {
        return this.service.toArray2(objectArray, 1);
    }

    @Override
    public Object[] toArray() {
        CollectionAdapter collectionAdapter = this.service;
        int filteredCount = collectionAdapter.findNullIndex();
        // This is a snapshot: later changes to the adapter do not reach the returned array.
        Object[] result = new Object[filteredCount];
        for (int i = 0; i < filteredCount; ++i) {
            result[i] = collectionAdapter.valueAt(i, 1);
        }
        return result;
    }

    @Override
    public void clear() {
        this.service.clear2();
    }
}
