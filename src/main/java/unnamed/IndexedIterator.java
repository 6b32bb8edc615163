/*
 * Iterates an IndexedCollection by position, reading each entry with the kind passed at
 * construction and allowing one remove per next.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator {

    public final IndexedCollection source;
    public final int kind;

    public int size;
    public int index;
    public boolean removable;

    public IndexedIterator(final IndexedCollection source, final int kind) {
        this.source = source;
        this.removable = false;
        this.kind = kind;
        // The size is captured once. remove keeps it in step, but other changes to the collection
        // are not seen.
        this.size = source.size();
    }

    @Override
    public final boolean hasNext() {
        return (index < size);
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Object value = source.valueAt(index, kind);
        index++;
        removable = true;
        return value;
    }

    @Override
    public final void remove() {
        if (!removable) {
            throw new IllegalStateException();
        }
        // Steps back to the element just returned and removes it there, so the next call reads
        // that same position again. For example, after next returns index 0, remove deletes index
        // 0, and the following next reads index 0 again.
        index--;
        size--;
        removable = false;
        source.removeAt(index);
    }
}
