/*
 * Immutable outcome of a QR decode: the decoded text, an error message and a success flag.
 */
package unnamed;

public final class ScanResult2 {
    public final String data;
    public final boolean success;
    public final String error;
    public ScanResult2(String data, String error, boolean success) {
        this.data = data;
        this.success = success;
        this.error = error;
    }
}
