/*
 * SecurityException subtype holding only a message, so callers can catch it separately.
 */
package unnamed;

public final class SecurityFailure extends SecurityException {
    public SecurityFailure(String str) {
        super(str);
    }
}
