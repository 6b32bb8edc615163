/*
 * Stores entries as two parallel arrays, hashes[i] paired with array[i], where only the first size
 * slots count. clone copies both arrays but shares the value objects, and toString prints entries
 * as hash=value in index order, e.g. {17=a, 42=b}.
 */
package unnamed;

public final class HashArrayMap implements Cloneable {
    @Override
    public final Object clone() {
        try {
            HashArrayMap clone = (HashArrayMap) super.clone();
            // Copying the arrays lets the clone change its slots without touching the source.
            clone.hashes = this.hashes.clone();
            clone.array = this.array.clone();
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public final String toString() {
        int s = this.size;
        // A size of zero or less prints as {}.
        if (s <= 0) return "{}";

        StringBuilder buffer = new StringBuilder(s * 28);
        buffer.append('{');
        for (int i = 0; i < this.size; ++i) {
            if (i > 0) buffer.append(", ");

            int h = this.hashes[i];
            buffer.append(h);
            buffer.append('=');
            Object v = this.array[i];
            // A map stored as its own value prints as a placeholder, which avoids endless
            // recursion.
            if (v != this) buffer.append(v);
            else buffer.append("(this Map)");
        }

        return buffer.append('}').toString();
    }

    public static final Object empty = null;
    public int[] hashes;
    public Object[] array;
    public int size;

}
