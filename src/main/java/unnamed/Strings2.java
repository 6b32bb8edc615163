/*
 * Small string-building helpers: appendText adds a looked-up UI text and a separator to a builder,
 * concat joins its parts in order.
 */
package unnamed;

public final class Strings2 {
    private Strings2() {
    }

    /** Appends the text of key in the UI language, then the separator. */
    public static void appendText(LocaleStrings strings, String key, StringBuilder sb, String separator) {
        sb.append(strings.text(key)).append(separator);
    }

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(part);
        return sb.toString();
    }
}
