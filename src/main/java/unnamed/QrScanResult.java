/*
 * Immutable outcome of a QR decode: the activation code, the same code with its matching ID masked
 * for display, and whether the code asks for a confirmation code.
 */
package unnamed;

public final class QrScanResult {
    public final String code;
    public final boolean confirmationRequired;
    public final String maskedCode;
    public QrScanResult(String code, String maskedCode, boolean confirmationRequired) {
        this.code = code;
        this.confirmationRequired = confirmationRequired;
        this.maskedCode = maskedCode;
    }
}
