/*
 * Adapts SimpleArrayMap to java.util.Map, keeping hashes in one array and keys and values
 * interleaved in keyValues. The entry, key and value views come from one shared ArrayMap helper,
 * which is created on first request and then reused, so each view object is built at most once per
 * map.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class ArrayMap2 extends SimpleArrayMap implements Map {
	public ArrayMap helper;

	public ArrayMap2() {
	}

	/**
	 * Create a new map with a preallocated capacity.
	 *
	 * @param capacity The initial capacity of the map.
	 */
	public ArrayMap2(int capacity) {
		super(0);
		// A capacity of 0 points at the shared empty arrays instead of allocating new ones.
		if (capacity == 0) {
			hashes = SimCatUtils.EMPTY_INT_ARRAY;
			keyValues = SimCatUtils.EMPTY_OBJECT_ARRAY;
		} else {
			allocArrays(capacity);
		}
		count = 0;
	}

	@Override
	public final void putAll(Map map) {
		// Storage grows once, up front, to hold both maps. With 3 entries here and 4 incoming,
		// arrays shorter than 7 are replaced, and the 3 existing hashes and 6 key/value slots are
		// copied over.
		final int originalSize = count;
		final int N = map.size();
		final int size = originalSize + N;
		if (hashes.length < size) {
			final int[] oldHashes = hashes;
			final Object[] oldArray = keyValues;
			allocArrays(size);
			if (count > 0) {
				System.arraycopy(oldHashes, 0, hashes, 0, originalSize);
				// The shift doubles the count because each entry takes two slots, a key and then
				// its value.
				System.arraycopy(oldArray, 0, keyValues, 0, originalSize << 1);
			}
			SimpleArrayMap.freeArrays(oldHashes, oldArray, originalSize);
		}
		// If count changed while the arrays were swapped, the map was modified elsewhere, so the
		// copy stops with an exception.
		if (count != originalSize) {
			throw new ConcurrentModificationException();
		}
		// put overwrites keys that are already present, so the final size can be smaller than the
		// reserved capacity.
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public final Set entrySet() {
		if (helper == null) {
			helper = new ArrayMap(0, this);
		}
		ArrayMap views = helper;
		if (views.entrySetView == null) {
			// The second MapSet argument tells the views apart: 0 gives the entry view and 1 the
			// key view.
			views.entrySetView = new MapSet(views, 0);
		}
		return views.entrySetView;
	}

	@Override
	public final Set keySet() {
		if (helper == null) {
			helper = new ArrayMap(0, this);
		}
		ArrayMap views = helper;
		if (views.keySetView == null) {
			views.keySetView = new MapSet(views, 1);
		}
		return views.keySetView;
	}

	@Override
	public final Collection values() {
		if (helper == null) {
			helper = new ArrayMap(0, this);
		}
		ArrayMap views = helper;
		if (views.valuesView == null) {
			views.valuesView = new MapValues(views);
		}
		return views.valuesView;
	}
}
