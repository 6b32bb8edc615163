/*
 * Presents the values of the backing map as a live Collection, so reads, removals and clear act
 * directly on that map. Adding is unsupported, because a value cannot be inserted without a key.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public final class MapValuesCollection implements Collection {
    public final c map;

    @Override
    public boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        this.map.a();
    }

    @Override
    public boolean contains(Object obj) {
        // Lookup goes through the map's own index search, and a negative result means the value is
        // absent.
        return this.map.f(obj) >= 0;
    }

    @Override
    public boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.map.d() == 0;
    }

    @Override
    public Iterator iterator() {
        // The iterator walks the backing map by index, so it reflects the map's current contents.
        return new IndexedIterator(this.map, 1);
    }

    @Override
    public boolean remove(Object obj) {
        c map = this.map;
        int index = map.f(obj);
        if (index < 0) {
            return false;
        }
        map.g(index);
        return true;
    }

    @Override
    public boolean removeAll(Collection collection) {
        c map = this.map;
        int size = map.d();
        boolean changed = false;
        int i = 0;
        // After each removal the index steps back and the bound shrinks, so the same slot is
        // checked again before moving on. For example, removing at index 2 of 5 leaves i at 2 and
        // the bound at 4.
        while (i < size) {
            if (collection.contains(map.b(i, 1))) {
                map.g(i);
                i--;
                size--;
                changed = true;
            }
            i++;
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection collection) {
        c map = this.map;
        int size = map.d();
        boolean changed = false;
        int i = 0;
        while (i < size) {
            if (!collection.contains(map.b(i, 1))) {
                map.g(i);
                i--;
                size--;
                changed = true;
            }
            i++;
        }
        return changed;
    }

    @Override
    public int size() {
        return this.map.d();
    }

    @Override
    public Object[] toArray(Object[] array) {
        // Sizing and filling the supplied array are left to the map.
        return this.map.j(array, 1);
    }

    @Override
    public Object[] toArray() {
        c map = this.map;
        int size = map.d();
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++) {
            array[i] = map.b(i, 1);
        }
        return array;
    }

    public MapValuesCollection(c map) {
        this.map = map;
    }
}
