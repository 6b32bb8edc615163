/*
 * An array-backed map keeps a sorted int array of key hashes beside an object array that
 * interleaves keys and values, so entry i has its hash at hashes[i], its key at keyValues[2i] and
 * its value at keyValues[2i+1]. Lookups binary-search the hash, then scan neighbouring slots with
 * the same hash for an equal key. put inserts at the returned insertion point and removeAt closes
 * the gap, and both may grow or shrink the arrays. Arrays of capacity 4 and 8 are recycled through
 * static pools shared by all instances, and a size that changes during a call raises
 * ConcurrentModificationException.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap {
    // Pools of freed arrays for capacities 4 and 8, chained through element 0.
    public static Object[] smallCache;
    /**
     * Both pool sizes are capped at 10 by recycleArrays. They are guarded by the ArrayMap.class
     * lock, so every reader and writer must take that same lock.
     */
    public static int smallCacheSize;
    public static Object[] largeCache;
    public static int largeCacheSize;
    /**
     * Sorted ascending over the first size slots. Equal hashes sit next to each other in no set
     * order, and null keys are stored under hash 0.
     */
    public int[] hashes;
    /**
     * Twice as long as hashes, with each key at an even slot and its value in the odd slot after
     * it.
     */
    public Object[] keyValues;
    public int size;

    // Returns the key's index, or the bitwise complement of the insertion point.
    public final int findIndex(int hash, Object key) {
        int count = this.size;
        // Returning -1 for an empty map is the complement of insertion point 0.
        if (count == 0) {
            return -1;
        }
        int index;
        try {
            index = SimCatUtils.binarySearchInts(this.hashes, count, hash);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        if (index < 0) {
            return index;
        }
        // The search can land anywhere inside a run of equal hashes, so keys are checked at the
        // hit, then forward, then backward.
        if (key.equals(this.keyValues[index << 1])) {
            return index;
        }
        int end = index + 1;
        while (end < count && this.hashes[end] == hash) {
            if (key.equals(this.keyValues[end << 1])) {
                return end;
            }
            end++;
        }
        for (int i = index - 1; i >= 0 && this.hashes[i] == hash; i--) {
            if (key.equals(this.keyValues[i << 1])) {
                return i;
            }
        }
        // A miss points just past the run of equal hashes. For hashes [3,5,5,9] and an absent key
        // with hash 5, end reaches 3 and ~3 is -4, so put inserts at 3 and the array stays sorted.
        return ~end;
    }

    /**
     * Does the same search as findIndex for the null key, which put files under hash 0, and
     * matches a stored key by comparing it with null.
     */
    public final int indexOfNull() {
        int count = this.size;
        if (count == 0) {
            return -1;
        }
        int index;
        try {
            index = SimCatUtils.binarySearchInts(this.hashes, count, 0);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        if (index < 0) {
            return index;
        }
        if (this.keyValues[index << 1] == null) {
            return index;
        }
        int end = index + 1;
        while (end < count && this.hashes[end] == 0) {
            if (this.keyValues[end << 1] == null) {
                return end;
            }
            end++;
        }
        for (int i = index - 1; i >= 0 && this.hashes[i] == 0; i--) {
            if (this.keyValues[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }

    public final void allocate(int capacity) {
        if (capacity == 8) {
            // Pooled arrays are linked through slot 0 and carry their hash array in slot 1, so
            // popping one reads both and then clears them before the map uses the array.
            synchronized (ArrayMap.class) {
                Object[] cached = largeCache;
                if (cached != null) {
                    this.keyValues = cached;
                    largeCache = (Object[]) cached[0];
                    this.hashes = (int[]) cached[1];
                    cached[1] = null;
                    cached[0] = null;
                    largeCacheSize--;
                    return;
                }
            }
        } else if (capacity == 4) {
            synchronized (ArrayMap.class) {
                Object[] cached = smallCache;
                if (cached != null) {
                    this.keyValues = cached;
                    smallCache = (Object[]) cached[0];
                    this.hashes = (int[]) cached[1];
                    cached[1] = null;
                    cached[0] = null;
                    smallCacheSize--;
                    return;
                }
            }
        }
        // With no pooled array to reuse, a fresh pair is made, with the key-value array at twice
        // the capacity.
        this.hashes = new int[capacity];
        this.keyValues = new Object[capacity << 1];
    }

    public static void recycleArrays(int[] hashArray, Object[] keyValueArray, int count) {
        // Only hash arrays of length 4 or 8 are pooled, and only while that pool holds fewer than
        // 10; any other arrays are dropped.
        if (hashArray.length == 8) {
            synchronized (ArrayMap.class) {
                if (largeCacheSize < 10) {
                    keyValueArray[0] = largeCache;
                    keyValueArray[1] = hashArray;
                    // Clears entry slots from 2*count-1 down to 2 so the pool keeps no old keys or
                    // values; with count 3 that is slots 5 down to 2. Slots 0 and 1 hold the link
                    // and the hash array.
                    for (int i = (count << 1) - 1; i >= 2; i--) {
                        keyValueArray[i] = null;
                    }
                    largeCache = keyValueArray;
                    largeCacheSize++;
                }
            }
            return;
        }
        if (hashArray.length == 4) {
            synchronized (ArrayMap.class) {
                if (smallCacheSize < 10) {
                    keyValueArray[0] = smallCache;
                    keyValueArray[1] = hashArray;
                    for (int i = (count << 1) - 1; i >= 2; i--) {
                        keyValueArray[i] = null;
                    }
                    smallCache = keyValueArray;
                    smallCacheSize++;
                }
            }
        }
    }

    public ArrayMap() {
        this.hashes = SimCatUtils.EMPTY_INT_ARRAY;
        this.keyValues = SimCatUtils.EMPTY_OBJECT_ARRAY;
        this.size = 0;
    }

    public final void clear() {
        int count = this.size;
        if (count > 0) {
            // The map switches to the empty arrays before recycling, so it never refers to an
            // array that sits in a pool.
            int[] oldHashes = this.hashes;
            Object[] oldKeyValues = this.keyValues;
            this.hashes = SimCatUtils.EMPTY_INT_ARRAY;
            this.keyValues = SimCatUtils.EMPTY_OBJECT_ARRAY;
            this.size = 0;
            recycleArrays(oldHashes, oldKeyValues, count);
        }
        // A nonzero size here means another thread added entries during the clear.
        if (this.size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public final boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public final int indexOfKey(Object key) {
        return key == null ? indexOfNull() : findIndex(key.hashCode(), key);
    }

    public final int indexOfValue(Object value) {
        // Values sit at odd slots, so i >> 1 turns a slot into an entry index; slot 5 gives entry
        // 2. A null value is matched by identity, others with value.equals.
        int end = this.size * 2;
        Object[] array = this.keyValues;
        if (value == null) {
            for (int i = 1; i < end; i += 2) {
                if (array[i] == null) {
                    return i >> 1;
                }
            }
            return -1;
        }
        for (int i = 1; i < end; i += 2) {
            if (value.equals(array[i])) {
                return i >> 1;
            }
        }
        return -1;
    }

    public final boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public final Object get(Object key) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey >= 0) {
            return this.keyValues[(indexOfKey << 1) + 1];
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ArrayMap)) {
            if (other instanceof Map) {
                Map map = (Map) other;
                if (this.size != map.size()) {
                    return false;
                }
                try {
                    for (int i = 0; i < this.size; i++) {
                        Object key = this.keyValues[i << 1];
                        Object value = valueAt(i);
                        Object otherValue = map.get(key);
                        if (value == null) {
                            // A null value matches only if the other map really holds the key,
                            // because get also returns null for an absent key.
                            if (otherValue != null || !map.containsKey(key)) {
                                return false;
                            }
                        } else if (!value.equals(otherValue)) {
                            return false;
                        }
                    }
                    return true;
                } catch (NullPointerException | ClassCastException e) {
                    return false;
                }
            }
            return false;
        }
        ArrayMap arrayMap = (ArrayMap) other;
        if (this.size != arrayMap.size) {
            return false;
        }
        try {
            for (int i = 0; i < this.size; i++) {
                Object key = this.keyValues[i << 1];
                Object value = valueAt(i);
                Object otherValue = arrayMap.get(key);
                if (value == null) {
                    if (otherValue != null || !arrayMap.containsKey(key)) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }
            }
            return true;
        } catch (NullPointerException | ClassCastException e) {
            return false;
        }
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Reserves about 28 characters per entry so the builder regrows less often.
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object key = this.keyValues[i << 1];
            // When the map itself is a key or value it prints as "(this Map)", since appending it
            // would call this toString again without end.
            if (key != this) {
                sb.append(key);
            } else {
                sb.append("(this Map)");
            }
            sb.append('=');
            Object valueAt = valueAt(i);
            if (valueAt != this) {
                sb.append(valueAt);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public final Object valueAt(int index) {
        return this.keyValues[(index << 1) + 1];
    }

    public final boolean isEmpty() {
        return this.size <= 0;
    }

    public final Object put(Object key, Object value) {
        int index;
        int hash;
        int oldSize = this.size;
        if (key == null) {
            index = indexOfNull();
            hash = 0;
        } else {
            int hashCode = key.hashCode();
            index = findIndex(hashCode, key);
            hash = hashCode;
        }
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object[] array = this.keyValues;
            Object oldValue = array[valueIndex];
            array[valueIndex] = value;
            return oldValue;
        }
        // Turns the insertion complement back into a position, so -4 becomes 3.
        int insertAt = ~index;
        int[] oldHashes = this.hashes;
        // Grows only when full. Fewer than 4 entries give capacity 4, 4 to 7 entries give 8, and
        // from 8 up the capacity grows by half again, so 8 becomes 12 and 12 becomes 18.
        if (oldSize >= oldHashes.length) {
            int newCapacity = 8;
            if (oldSize >= 8) {
                newCapacity = (oldSize >> 1) + oldSize;
            } else if (oldSize < 4) {
                newCapacity = 4;
            }
            Object[] oldKeyValues = this.keyValues;
            allocate(newCapacity);
            // Size is checked again after allocation, so a change made by another thread is not
            // silently copied over.
            if (oldSize != this.size) {
                throw new ConcurrentModificationException();
            }
            int[] newHashes = this.hashes;
            if (newHashes.length > 0) {
                // A full map fills its old arrays exactly, so copying their whole length moves
                // every entry to the front of the new arrays.
                System.arraycopy(oldHashes, 0, newHashes, 0, oldHashes.length);
                System.arraycopy(oldKeyValues, 0, this.keyValues, 0, oldKeyValues.length);
            }
            recycleArrays(oldHashes, oldKeyValues, oldSize);
        }
        // Shifts the entries from insertAt one place right to open a slot, moving keys and values
        // two array slots per entry.
        if (insertAt < oldSize) {
            int[] hashArray = this.hashes;
            int next = insertAt + 1;
            System.arraycopy(hashArray, insertAt, hashArray, next, oldSize - insertAt);
            Object[] array = this.keyValues;
            System.arraycopy(array, insertAt << 1, array, next << 1, (this.size - insertAt) << 1);
        }
        int currentSize = this.size;
        // The write happens only if no other thread changed size and the slot lies inside the
        // array; otherwise ConcurrentModificationException is thrown.
        if (oldSize == currentSize) {
            int[] hashArray = this.hashes;
            if (insertAt < hashArray.length) {
                hashArray[insertAt] = hash;
                Object[] array = this.keyValues;
                int slot = insertAt << 1;
                array[slot] = key;
                array[slot + 1] = value;
                this.size = currentSize + 1;
                return null;
            }
        }
        throw new ConcurrentModificationException();
    }

    public final Object remove(Object key) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey >= 0) {
            return removeAt(indexOfKey);
        }
        return null;
    }

    public final Object removeAt(int index) {
        Object oldValue = this.keyValues[(index << 1) + 1];
        int oldSize = this.size;
        int newSize = 0;
        // Removing the last remaining entry hands both arrays to the pool and switches back to the
        // shared empty arrays.
        if (oldSize <= 1) {
            recycleArrays(this.hashes, this.keyValues, oldSize);
            this.hashes = SimCatUtils.EMPTY_INT_ARRAY;
            this.keyValues = SimCatUtils.EMPTY_OBJECT_ARRAY;
        } else {
            int lastIndex = oldSize - 1;
            int[] hashArray = this.hashes;
            // Removes in place while capacity is at most 8 or at least a third of it is in use,
            // then nulls the freed last slot so it keeps no stale reference.
            if (hashArray.length <= 8 || oldSize >= hashArray.length / 3) {
                if (index < lastIndex) {
                    int[] currentHashes = this.hashes;
                    int next = index + 1;
                    System.arraycopy(currentHashes, next, currentHashes, index, lastIndex - index);
                    Object[] array = this.keyValues;
                    System.arraycopy(array, next << 1, array, index << 1, (lastIndex - index) << 1);
                }
                Object[] array = this.keyValues;
                int slot = lastIndex << 1;
                array[slot] = null;
                array[slot + 1] = null;
            } else {
                // Shrink the backing arrays when they are mostly empty.
                if (oldSize > 8) {
                    // The new capacity is one and a half times the old size, or 8 for smaller
                    // maps. A capacity of 30 holding 9 entries, fewer than 30/3, shrinks to 13.
                    newSize = oldSize + (oldSize >> 1);
                } else {
                    newSize = 8;
                }
                int[] oldHashes = this.hashes;
                Object[] oldKeyValues = this.keyValues;
                allocate(newSize);
                if (oldSize != this.size) {
                    throw new ConcurrentModificationException();
                }
                // Copies the entries before index, then those after it shifted down by one, which
                // leaves out the removed entry.
                if (index > 0) {
                    System.arraycopy(oldHashes, 0, this.hashes, 0, index);
                    System.arraycopy(oldKeyValues, 0, this.keyValues, 0, index << 1);
                }
                if (index < lastIndex) {
                    int next = index + 1;
                    System.arraycopy(oldHashes, next, this.hashes, index, lastIndex - index);
                    System.arraycopy(oldKeyValues, next << 1, this.keyValues, index << 1, (lastIndex - index) << 1);
                }
            }
            // newSize served above as the new capacity and from here holds the entry count.
            newSize = lastIndex;
        }
        if (oldSize == this.size) {
            this.size = newSize;
            return oldValue;
        }
        throw new ConcurrentModificationException();
    }

    public final int size() {
        return this.size;
    }

    @Override
    public final int hashCode() {
        // Sums key hash XOR value hash over the entries, with null values counting as 0. This is
        // the per-entry hash that java.util.Map defines, so results agree with maps that follow
        // that rule.
        int[] hashArray = this.hashes;
        Object[] array = this.keyValues;
        int count = this.size;
        int valueIndex = 1;
        int i = 0;
        int result = 0;
        while (i < count) {
            Object value = array[valueIndex];
            int hash = hashArray[i];
            result += (value != null ? value.hashCode() : 0) ^ hash;
            i++;
            valueIndex += 2;
        }
        return result;
    }

    // Leaves the arrays unset.
    public ArrayMap(int capacity) {
    }
}
