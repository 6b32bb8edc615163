/*
 * Checked exception that carries only a message string.
 */
package unnamed;

public final class ProfileException extends Exception {
    public ProfileException(String message) {
        super(message);
    }
}
