/*
 * Runnable that is posted to the main thread. kind selects the work, and owner must be of the
 * matching type, otherwise the cast throws ClassCastException.
 */
package unnamed;

import org.jm01.euicc.BleScanActivity;
import org.jm01.euicc.MainActivity;

public final class DeferredTask implements Runnable {
    public final int arg;
    public final Object owner;
    public final int kind;

    public DeferredTask(Object owner, int arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 handles a failed BLE scan. It clears the scan state, repaints the button and
            // shows the error code in red.
            case 0: {
                BleScanCallback callback = (BleScanCallback) owner;
                BleScanActivity activity = callback.scanActivity;
                activity.scanning = false;
                activity.scanner = null;
                activity.paintScanButton();

                final String msg = activity.text.format("ble.unavailable", String.valueOf(arg));
                activity.setStatus(msg, "ERROR", 0xFFEF4444);
                break;
            }
            // Every other kind starts a read on MainActivity, passing arg through.
            default:
                MainActivity.showBleFailureCode((MainActivity) owner, arg);
        }
    }
}
