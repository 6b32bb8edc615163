/*
 * Unchecked exception that carries a message along with the exception that caused it.
 */
package unnamed;

public final class ChainedRuntimeException extends RuntimeException {
    public ChainedRuntimeException(String message, Exception cause) {
        super(message, cause);
    }
}
