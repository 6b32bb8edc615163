/*
 * Thrown when a QR code was read but its text is not an LPA activation code. It is an
 * IllegalArgumentException, so a decode session survives it and the scanner only shows a hint.
 */
package unnamed;

public final class NotLpaException extends IllegalArgumentException {
    public NotLpaException(String message) {
        super(message);
    }
}
