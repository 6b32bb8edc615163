/*
 * The error code and slot status are package-private finals, readable only from code in unnamed.
 */
package unnamed;

/** Failure that carries the reader's error code and slot status. */
public final class ReaderStatusException extends IllegalStateException {
  final int error;
  final int slotStatus;
  public ReaderStatusException(String message, int error, int slotStatus) {
    super(message);
    this.error = error;
    this.slotStatus = slotStatus;
  }
}
