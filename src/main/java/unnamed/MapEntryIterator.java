/*
 * Walks a MapContainer by index and acts as its own Map.Entry. next advances index and returns
 * this same object, whose getKey and getValue read through getEntry with 0 for the key and 1 for
 * the value. The retained flag is set by next and cleared by remove, and the entry methods throw
 * IllegalStateException while it is clear. lastIndex is fixed at construction, so container
 * changes made other than through remove go unseen.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public final MapContainer owner;
    public boolean retained;
    /**
     * Highest index next may reach. An empty container gives -1, so hasNext is false at once.
     */
    public int lastIndex;
    /**
     * Starts at -1 so the first next lands on 0.
     */
    public int index;

    public MapEntryIterator(MapContainer container) {
        this.owner = container;
        this.retained = false;
        this.lastIndex = container.getSize() - 1;
        this.index = -1;
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        if (this.retained) {
            return this.owner.getEntry(this.index, 0);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        if (this.retained) {
            return this.owner.getEntry(this.index, 1);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object obj) {
        if (this.retained) {
            MapContainer container = this.owner;
            int i = this.index;
            switch (container.kind) {
                case 0: {
                    // values sit at the odd slots of the key/value array
                    int slot = (i << 1) + 1;
                    // Only container kind 0 supports this. For example, index 3 writes slot 7 of
                    // the KeyValueStore array and returns the old value.
                    Object[] array = ((KeyValueStore) container.target).array;
                    Object old = array[slot];
                    array[slot] = obj;
                    return old;
                }
                default:
                    throw new UnsupportedOperationException("not a map");
            }
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.lastIndex;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            this.index++;
            this.retained = true;
            // Returns the iterator itself, so an entry kept past the following next call reads the
            // newer position.
            return this;
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (!this.retained) {
            throw new IllegalStateException();
        }
        // index and lastIndex both drop by one, so the following next returns the same index again
        // and the end moves in by one. Clearing retained makes a second remove without a next
        // throw.
        this.owner.removeAt(this.index);
        this.index--;
        this.lastIndex--;
        this.retained = false;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object other) {
        if (this.retained) {
            if (!(other instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<Object, Object> entry = (Map.Entry) other;
            Object key = entry.getKey();
            int i = this.index;
            MapContainer container = this.owner;
            Object ownKey = container.getEntry(i, 0);
            if (key == ownKey || (key != null && key.equals(ownKey))) {
                Object value = entry.getValue();
                Object ownValue = container.getEntry(this.index, 1);
                if (value == ownValue || (value != null && value.equals(ownValue))) {
                    return true;
                }
            }
            return false;
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override // java.util.Map.Entry
    public final int hashCode() {
        if (this.retained) {
            MapContainer container = this.owner;
            Object key = container.getEntry(this.index, 0);
            Object value = container.getEntry(this.index, 1);
            // Follows the Map.Entry contract: key hash XOR value hash, with null counting as 0.
            return (key == null ? 0 : key.hashCode()) ^ (value != null ? value.hashCode() : 0);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override
    public final String toString() {
        return getKey() + "=" + getValue();
    }
}
