/*
 * Unchecked exception that keeps a message and the wrapped exception as its cause.
 */
package unnamed;

public final class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(String message, Exception cause) {
        super(message, cause);
    }
}
