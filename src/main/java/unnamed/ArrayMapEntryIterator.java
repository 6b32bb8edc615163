/*
 * Walks the entries of a CollectionAdapter in index order and is at once the iterator and the
 * Map.Entry it returns, so each next() hands back this same object with index moved on by one.
 * Keys and values are read through valueAt, column 0 for keys and column 1 for values. next() sets
 * valid and remove() clears it, so the entry methods only work between a next() and the following
 * remove().
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ArrayMapEntryIterator implements Iterator, Map.Entry {

    @Override
    public final boolean equals(Object obj) {
        // Calling this before the first next(), or after remove() without another next(), throws
        // instead of comparing.
        if (!this.valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Object obj1 = entry.getKey();
        CollectionAdapter collectionadapter = map;
        int i = index;
        Object obj2 = collectionadapter.valueAt(i, 0);
        int j;
        // Keys match when both are null, are the same reference, or are equal by equals(). Values
        // are compared the same way, but only after the keys have matched.
        if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
            Object obj3 = entry.getValue();
            Object obj4 = collectionadapter.valueAt(i, 1);
            if (obj3 == obj4 || (obj3 != null && obj3.equals(obj4))) {
                j = 1;
            } else {
                j = 0;
            }
        } else {
            j = 0;
        }
        return j != 0;
    }

    @Override
    public final boolean hasNext() {
        // last is the index of the final entry, so with 3 entries last is 2 and hasNext is true
        // only while index is -1, 0 or 1.
        return index < last;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
        valid = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!valid) {
            throw new IllegalStateException();
        }
        // Moving index and last back by one makes the next next() land on the element that slid
        // into the removed slot; removing index 1 of 3 leaves index 0 and last 1.
        map.removeAt(index);
        index--;
        last = last - 1;
        valid = false;
    }

    @Override
    public final Object getKey() {
        if (!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        int i = index;
        return map.valueAt(i, 0);
    }

    @Override
    public final Object getValue() {
        if (!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        int i = index;
        return map.valueAt(i, 1);
    }

    @Override
    public final Object setValue(Object obj) {
        if (!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        CollectionAdapter collectionadapter = map;
        int i = index;
        // Writing a value is supported only for mode 0, where the target is a SmallMap; any other
        // mode throws.
        switch (collectionadapter.mode) {
            default:
                throw new UnsupportedOperationException("not a map");
            case 0:
                // Values sit right after their keys in the interleaved entry array.
                int j = (i << 1) + 1;
                SmallMap smallmap = (SmallMap) collectionadapter.target;
                Object obj1 = smallmap.entries[j];
                smallmap.entries[j] = obj;
                return obj1;
        }
    }

    @Override
    public final int hashCode() {
        if (!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        int i = index;
        CollectionAdapter collectionadapter = map;
        Object obj = collectionadapter.valueAt(i, 0);
        Object obj1 = collectionadapter.valueAt(index, 1);
        int j;
        if (obj == null) {
            j = 0;
        } else {
            j = obj.hashCode();
        }
        int k;
        if (obj1 == null) {
            k = 0;
        } else {
            k = obj1.hashCode();
        }
        // Key hash XOR value hash, with null counting as 0, which is the Map.Entry hashCode rule.
        return j ^ k;
    }

    @Override
    public final String toString() {
        return getKey() + "=" + getValue();
    }

    public ArrayMapEntryIterator(CollectionAdapter collectionadapter) {
        map = collectionadapter;
        valid = false;
        index = -1;
        // Starts one before index 0. last is the findNullIndex count minus one, taken once here,
        // so entries added later are not visited.
        last = collectionadapter.findNullIndex() - 1;
    }

    public int index;

    public int last;

    public final CollectionAdapter map;

    public boolean valid;
}
