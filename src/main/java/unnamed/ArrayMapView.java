/*
 * Shows a CollectionAdapter as a Set in one of two modes fixed at construction: mode 0 is an entry
 * view of Map.Entry pairs and any other mode is a key view. Both read the adapter through
 * indexOfKey2, valueAt and findNullIndex, and findNullIndex serves as the element count. The entry
 * view supports lookups, iteration, clearing and addAll but throws on every removal and array
 * conversion. The key view removes single keys through the adapter and does bulk removal and
 * retention on the Map returned by toMap(). Both modes compare for equality with
 * CollectionAdapter.equalsSet.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayMapView implements Set {

    public final int mode;

    @Override
    public final boolean contains(Object obj) {
        switch (mode) {
            case 0:
                boolean z = false;
                // An object that is not an entry is never contained. An entry matches only when
                // its key is present and the stored value equals its value, with null matching
                // null.
                if ((obj instanceof Map.Entry)) {
                    Map.Entry entry = (Map.Entry) obj;
                    Object key = entry.getKey();
                    CollectionAdapter collectionadapter = this.arrayMap;
                    int i = collectionadapter.indexOfKey2(key);
                    if (i >= 0) {
                        Object obj2 = collectionadapter.valueAt(i, 1);
                        Object value = entry.getValue();
                        if (obj2 == value || (obj2 != null && obj2.equals(value))) {
                            z = true;
                        }
                    }
                }
                return z;
            default:
                // Key view: an element is contained exactly when indexOfKey2 returns a
                // non-negative index.
                return this.arrayMap.indexOfKey2(obj) >= 0;
        }
    }

    @Override
    public final boolean addAll(Collection collection) {
        switch (mode) {
            case 0:
                CollectionAdapter collectionadapter = arrayMap;
                // The count is taken before inserting, so the result tells whether any put or add
                // grew the adapter; re-adding keys that already exist leaves the count as it was
                // and returns false.
                int size = collectionadapter.findNullIndex();
                for (Object obj : collection) {
                    Map.Entry entry = (Map.Entry) obj;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Over an adapter whose target is an IndexedSet, only the key is added and the
                    // entry's value is dropped.
                    switch (collectionadapter.mode) {
                        case 0:
                            SmallMap smallmap = (SmallMap) collectionadapter.target;
                            smallmap.put(key, value);
                            break;
                        default:
                            IndexedSet indexedset = (IndexedSet) collectionadapter.target;
                            indexedset.add(key);
                            break;
                    }
                }
                return size != collectionadapter.findNullIndex();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean add(Object obj) {
        switch (mode) {
            case 0:
                // The cast runs first, so a non-entry argument fails with ClassCastException
                // before the UnsupportedOperationException is reached.
                Map.Entry entry = (Map.Entry) obj;
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        switch (mode) {
            case 0:
                arrayMap.clear2();
                break;
            default:
                this.arrayMap.clear2();
                break;
        }
    }

    @Override
    public final boolean containsAll(Collection collection) {
        switch (mode) {
            case 0:
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    if (!this.contains(iterator.next())) {
                        return false;
                    }
                }
                return true;
            default:
                // The key view checks each element against the keys of the toMap() result instead
                // of calling contains() once per element.
                Map map = this.arrayMap.toMap();
                Iterator iterator1 = collection.iterator();
                while (iterator1.hasNext()) {
                    if (!map.containsKey(iterator1.next())) {
                        return false;
                    }
                }
                return true;
        }
    }

    @Override
    public final boolean isEmpty() {
        switch (mode) {
            case 0:
                return this.arrayMap.findNullIndex() == 0;
            default:
                return this.arrayMap.findNullIndex() == 0;
        }
    }

    @Override
    public final Iterator iterator() {
        switch (mode) {
            case 0:
                return new ArrayMapEntryIterator(this.arrayMap);
            default:
                // The key view iterates with IndexedIterator; the entry view uses
                // ArrayMapEntryIterator, which hands back itself as every entry.
                return new IndexedIterator(this.arrayMap, 0);
        }
    }

    @Override
    public final boolean remove(Object obj) {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                CollectionAdapter collectionAdapter = this.arrayMap;
                // The adapter is changed only when the key is found; an absent key returns false
                // and leaves it as it was.
                int idx = collectionAdapter.indexOfKey2(obj);
                if (idx >= 0) {
                    collectionAdapter.removeAt(idx);
                    return true;
                }
                return false;
        }
    }

    @Override
    public final boolean removeAll(Collection collection) {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // The toMap() size is compared before and after removing every element of the
                // collection, so true means at least one element was present as a key.
                Map map = this.arrayMap.toMap();
                int i = map.size();
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    map.remove(obj);
                }
                return i != map.size();
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                Map map = this.arrayMap.toMap();
                int size = map.size();
                // Keys are removed through the key set's own iterator, so the map is never changed
                // while it is being walked.
                Iterator iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (!collection.contains(obj)) {
                        iterator.remove();
                    }
                }
                return size != map.size();
        }
    }

    @Override
    public final int size() {
        switch (mode) {
            case 0:
                return arrayMap.findNullIndex();
            default:
                return this.arrayMap.findNullIndex();
        }
    }

    @Override
    public final Object[] toArray() {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                CollectionAdapter collectionadapter = this.arrayMap;
                // Copies the keys, column 0, for every index from 0 up to the count into a new
                // array of exactly that length.
                int i = collectionadapter.findNullIndex();
                Object[] objects = new Object[i];
                for (int i1 = 0; i1 < i; i1++) {
                    objects[i1] = collectionadapter.valueAt(i1, 0);
                }
                return objects;
        }
    }

    @Override
    public final Object[] toArray(Object[] aobj) {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Column 0 selects the keys, as it does in valueAt.
                return this.arrayMap.toArray2(aobj, 0);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        switch (mode) {
            case 0:
                return CollectionAdapter.equalsSet(this, obj);
            default:
                return CollectionAdapter.equalsSet(this, obj);
        }
    }

    @Override
    public final int hashCode() {
        switch (mode) {
            case 0:
                // The entry view hash is the sum over all entries of key hash XOR value hash, with
                // null counting as 0. Entries whose key and value hashes are (5, 3) and (2, null)
                // give (5^3)+(2^0) = 6+2 = 8.
                CollectionAdapter collectionadapter = this.arrayMap;
                int hash = 0;
                int i = collectionadapter.findNullIndex();
                for (int i1 = i - 1; i1 >= 0; i1--) {
                    Object key = collectionadapter.valueAt(i1, 0);
                    Object value = collectionadapter.valueAt(i1, 1);
                    int hash1;
                    if (key == null) {
                        hash1 = 0;
                    } else {
                        hash1 = key.hashCode();
                    }
                    int hash2 = 0;
                    if (value != null) {
                        hash2 = value.hashCode();
                    }
                    hash += hash1 ^ hash2;
                }
                return hash;
            default:
                // The key view hash is the sum of the key hashes, with null counting as 0; int
                // addition can wrap on overflow.
                CollectionAdapter collectionAdapter = this.arrayMap;
                int hash1 = 0;
                int i2 = collectionAdapter.findNullIndex();
                for (int i3 = i2 - 1; i3 >= 0; i3--) {
                    Object obj2 = collectionAdapter.valueAt(i3, 0);
                    int hash4;
                    if (obj2 == null) {
                        hash4 = 0;
                    } else {
                        hash4 = obj2.hashCode();
                    }
                    hash1 += hash4;
                }
                return hash1;
        }
    }

    public final CollectionAdapter arrayMap;

    public ArrayMapView(CollectionAdapter collectionadapter, int i) {
        this.mode = i;
        this.arrayMap = collectionadapter;
    }
}
