/*
 * Two static helpers: one throws ClassCastException for any non-null argument, the other joins
 * three strings.
 */
package unnamed;

public abstract class TextUtil {
    public static void requireNull(Object obj) {
        if (obj != null) throw new ClassCastException();
    }

    public static String concat3(String first, String second, String third) {
        // A null first argument throws, while a null second or third appends the text "null".
        return new StringBuilder(first).append(second).append(third).toString();
    }
}
