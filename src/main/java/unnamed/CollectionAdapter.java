/*
 * Runs a fixed set of collection operations against one of two backing stores chosen by `mode`.
 * Mode 0 treats `target` as a `SmallMap` whose keys and values share one interleaved array; any
 * other mode treats it as an `IndexedSet`. `toArray2` builds its result from `findNullIndex` and
 * `valueAt`.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

public final class CollectionAdapter {
    public SetView entrySet;
    public SetView keySet;
    public ValuesView values;
    public final int mode;
    public final Object target;

    public CollectionAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Returns the element count of the target, which `toArray2` uses as the number of slots to
     * fill.
     */
    public final int findNullIndex() {
        switch (mode) {
            case 0: return ((SmallMap) target).size;
            default: return ((IndexedSet) target).count;
        }
    }

    /**
     * Map entries sit in pairs, so the pair for index i starts at i << 1 and `paramBase` picks the
     * slot inside it: i = 2 with `paramBase` 1 reads `keyValues[5]`. Sets ignore `paramBase`.
     */
    public final Object valueAt(int i, int paramBase) {
        switch (mode) {
            case 0: return ((SmallMap) target).keyValues[(i << 1) + paramBase];
            default: return ((IndexedSet) target).values[i];
        }
    }

    public final int indexOfKey2(Object key) {
        switch (mode) {
            case 0: return ((SmallMap) target).indexOfKey(key);
            default: return ((IndexedSet) target).indexOf(key);
        }
    }

    /**
     * A set element serves as both key and value, so both lookups go to the same `indexOf`.
     */
    public final int indexOfValue(Object value) {
        switch (mode) {
            case 0: return ((SmallMap) target).indexOfValue(value);
            default: return ((IndexedSet) target).indexOf(value);
        }
    }

    /**
     * Only a mode-0 target can be exposed as a `Map`; every other mode throws.
     */
    public final Map toMap() {
        switch (mode) {
            case 0: return ((SmallMap) target);
            default: throw new UnsupportedOperationException("not a map");
        }
    }

    public final void removeAt(int index) {
        switch (mode) {
            case 0: ((SmallMap) target).removeAt(index); break;
            default: ((IndexedSet) target).removeAt2(index); break;
        }
    }

    public final void clear2() {
        switch (mode) {
            case 0: ((SmallMap) target).clear(); break;
            default: ((IndexedSet) target).clear(); break;
        }
    }

    /**
     * Follows the `Collection.toArray(T[])` contract. A too-small array is replaced by a new one
     * with the same component type. With N = 3 and a length-5 array, slots 0–2 are filled, slot 3
     * is set to null and slot 4 is left alone.
     */
    public final Object[] toArray2(Object[] array, int param) {
        int N = findNullIndex();
        if (array.length < N) {
            Class<?> ak = array.getClass().getComponentType();
            array = (Object[]) Array.newInstance(ak, N);
        }
        for (int i = 0; i < N; i++) {
            array[i] = valueAt(i, param);
        }
        if (array.length > N) {
            array[N] = null;
        }
        return array;
    }

    /**
     * Equal when both sets have the same size and `self` contains every element of `o`. A
     * `NullPointerException` or `ClassCastException` from `containsAll` counts as not equal rather
     * than propagating.
     */
    public static boolean equalsSet(Set<?> self, Object o) {
        if (self == o) {
            return true;
        }
        if (o instanceof Set<?>) {
            Set<?> set = (Set<?>) o;
            try {
                return self.size() == set.size() && self.containsAll(set);
            } catch ( NullPointerException ignored ) {
                return false;
            } catch ( ClassCastException ignored ) {
                return false;
            }
        } else {
            return false;
        }
    }
}
