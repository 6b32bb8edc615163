/*
 * Immutable pair of a string key and a string value, with no equals or hashCode of its own.
 */
package unnamed;

public final class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
