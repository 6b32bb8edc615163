/*
 * Value pair compared by content: equals applies the null-safe Objects.equals to both fields, and
 * hashCode XORs their hashes with null counted as 0, so equal pairs hash alike.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * Pair of a title and an icon.
 */
public final class TitleIconPair {
  public final Object title;
  public final Object icon;

  public TitleIconPair(CharSequence title, Drawable icon) {
    this.title = title;
    this.icon = icon;
  }

  @Override
  public boolean equals(Object o) {
    // A null argument fails this instanceof test and returns false.
    if (!(o instanceof TitleIconPair)) return false;
    TitleIconPair p = (TitleIconPair) o;
    return Objects.equals(p.title, title) && Objects.equals(p.icon, icon);
  }

  @Override
  public int hashCode() {
    // Equal titles and icons give equal hashes here, which keeps the equals and hashCode contract.
    return (title == null ? 0 : title.hashCode()) ^ (icon == null ? 0 : icon.hashCode());
  }

  @Override
  public String toString() {
    return "Pair{" + title + " " + icon + "}";
  }
}
