/*
 * Presents a MapViewSource as a live Set in which kind chooses the view: 0 is the set of key/value
 * entries and any other value is the key set. Every read goes straight to the source through size,
 * indexOfKey and elementAt(index, column), where column 0 is the key and 1 the value, so the view
 * tracks later changes instead of holding its own elements. The entry view rejects add, remove,
 * retain and toArray with UnsupportedOperationException but supports addAll by writing into the
 * source's backing store. The key view supports removal but not adding.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapViewSet implements Set {
    public final int kind;
    public final MapViewSource map;

    public MapViewSet(MapViewSource source, int i) {
        this.kind = i;
        this.map = source;
    }

    @Override
    public boolean add(Object element) {
        switch (kind) {
            case 0:
                // A non-entry element fails this cast with ClassCastException before the
                // UnsupportedOperationException is reached.
                Map.Entry entry = (Map.Entry) element;
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean addAll(Collection collection) {
        switch (kind) {
            case 0:
                // The result reflects only a change in size, so replacing the value of an existing
                // key is not reported. Writes go to a BackingMap (key and value) when the source
                // kind is 0, and otherwise to a BackingSet that gets only the key and ignores the
                // value.
                int d = map.size();
                for (Map.Entry entry2 : (Collection<? extends Map.Entry>) collection) {
                    Object key = entry2.getKey();
                    Object value = entry2.getValue();
                    switch (map.kind) {
                        case 0:
                            ((BackingMap) map.backing).put(key, value);
                            continue;
                        default:
                            ((BackingSet) map.backing).add(key);
                            continue;
                    }
                }
                return d != map.size();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public void clear() {
        switch (kind) {
            case 0:
                // Both views clear the whole source, so clearing the key set also drops every
                // value.
                map.clear();
                break;
            default:
                map.clear();
        }
    }

    @Override
    public boolean contains(Object elm) {
        switch (kind) {
            case 0:
                // An entry matches only when its key is present and the stored value equals its
                // value, with two nulls counting as equal; non-entries never match.
                if (elm instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) elm;
                    int e = map.indexOfKey(entry.getKey());
                    if (e >= 0) {
                        Object value = map.elementAt(e, 1);
                        Object value2 = entry.getValue();
                        if (value == value2 || (value != null && value.equals(value2))) {
                            return true;
                        }
                    }
                }
                return false;
            default:
                // The key view tests membership by key index alone.
                return map.indexOfKey(elm) >= 0;
        }
    }

    @Override
    public boolean containsAll(Collection collection) {
        switch (kind) {
            case 0:
                for (Object obj : collection) {
                    if (!contains(obj)) {
                        return false;
                    }
                }
                return true;
            default:
                // The key view checks through the asMap() view, while the entry view reuses
                // contains for each element; an empty collection yields true in both.
                Map c = map.asMap();
                for (Object obj2 : collection) {
                    if (!c.containsKey(obj2)) {
                        return false;
                    }
                }
                return true;
        }
    }

    @Override
    public boolean equals(Object obj) {
        switch (kind) {
            case 0:
                return MapViewSource.setEquals(this, obj);
            default:
                return MapViewSource.setEquals(this, obj);
        }
    }

    @Override
    public int hashCode() {
        switch (kind) {
            case 0:
                // Sums the per-element hashes so the result does not depend on order. Each entry
                // adds key hash XOR value hash, with null counting as 0; for example, key hash 5
                // and value hash 3 add 6.
                int i = 0;
                for (int d = map.size() - 1; d >= 0; d--) {
                    Object b = map.elementAt(d, 0);
                    Object b2 = map.elementAt(d, 1);
                    i += (b == null ? 0 : b.hashCode()) ^ (b2 == null ? 0 : b2.hashCode());
                }
                return i;
            default:
                // The key view sums key hashes only, again treating null as 0.
                int i2 = 0;
                for (int d2 = map.size() - 1; d2 >= 0; d2--) {
                    Object b3 = map.elementAt(d2, 0);
                    i2 += b3 == null ? 0 : b3.hashCode();
                }
                return i2;
        }
    }

    @Override
    public boolean isEmpty() {
        switch (kind) {
            case 0:
                return map.size() == 0;
            default:
                return map.size() == 0;
        }
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return new MapEntryIterator(this.map);
            default:
                return new IndexedIterator(this.map, 0);
        }
    }

    @Override
    public boolean remove(Object object) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                MapViewSource source = map;
                // Removing from the key view removes the whole entry from the source through
                // removeAt, and returns false when the key is absent.
                int e = source.indexOfKey(object);
                if (e >= 0) {
                    source.removeAt(e);
                    return true;
                }
                return false;
        }
    }

    @Override
    public boolean removeAll(Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Removal goes through the asMap() view, and any change is detected by comparing
                // sizes.
                Map c = map.asMap();
                int size = c.size();
                for (Object obj : collection) {
                    c.remove(obj);
                }
                return size != c.size();
        }
    }

    @Override
    public boolean retainAll(Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                return MapViewSource.retainKeys(map.asMap(), collection);
        }
    }

    @Override
    public int size() {
        switch (kind) {
            case 0:
                return map.size();
            default:
                return map.size();
        }
    }

    @Override
    public Object[] toArray() {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Fills a new array with the keys in index order, from 0 to size minus 1.
                int d = map.size();
                Object[] objArr = new Object[d];
                for (int i = 0; i < d; i++) {
                    objArr[i] = map.elementAt(i, 0);
                }
                return objArr;
        }
    }

    @Override
    public Object[] toArray(Object[] objArr) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                return map.toArray(objArr, 0);
        }
    }
}
