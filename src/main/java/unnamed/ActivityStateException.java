/*
 * IllegalStateException subtype carrying only a message, so it can be caught specifically.
 */
package unnamed;

public final class ActivityStateException extends IllegalStateException {
    public ActivityStateException(String str) {
        super(str);
    }
}
