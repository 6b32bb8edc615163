/*
 * Unchecked AndroidRuntimeException that carries only a message string.
 */
package unnamed;

import android.util.AndroidRuntimeException;

public final class CommandException extends AndroidRuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
