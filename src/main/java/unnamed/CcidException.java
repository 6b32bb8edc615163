/*
 * Unchecked IllegalStateException that keeps an error code and a slot status alongside its
 * message.
 */
package unnamed;

public final class CcidException extends IllegalStateException {
   final int error;
   final int slotStatus;

   public CcidException(String message, int error, int slotStatus) {
      super(message);
      this.error = error;
      this.slotStatus = slotStatus;
   }
}
