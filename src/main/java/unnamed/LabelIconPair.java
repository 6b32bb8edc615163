/*
 * Immutable label and icon value pair; equality, hashing and text form are all built from both
 * members, and either member may be null.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.Objects;

public final class LabelIconPair {
    public final Object label;
    public final Object icon;

    public LabelIconPair(CharSequence label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof LabelIconPair)) return false;
        LabelIconPair other = (LabelIconPair) o;
        // Objects.equals treats two nulls as equal, so two pairs that both lack an icon can still
        // be equal.
        return Objects.equals(other.label, this.label) && Objects.equals(other.icon, this.icon);
    }

    @Override
    public final int hashCode() {
        final int labelHash = (label == null) ? 0 : label.hashCode();
        final int iconHash = (icon == null) ? 0 : icon.hashCode();

        // A null member adds 0, so (x, null) hashes as x alone; a label and icon with equal hashes
        // cancel to 0.
        return labelHash ^ iconHash;
    }

    @Override
    public final String toString() {
        // String.valueOf prints a null member as "null", e.g. Pair{Name null}.
        return "Pair{" + String.valueOf(label) + " " + String.valueOf(icon) + "}";
    }
}
