/*
 * Runs when a listed BLE device is tapped. It compares the time the device was listed with the
 * current elapsed-realtime clock. It then reports the device unavailable, asks the user to confirm
 * through a dialog, or connects at once through the page. All state comes from the constructor,
 * and the page is reached through the scan callback's target.
 */
package unnamed;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

public final class BleDeviceTask implements Runnable {
    public final BleScanCallback callback;

    public final BluetoothDevice device;

    public final String name;

    public final String target;

    /**
     * Elapsed-realtime milliseconds when the device was listed; checked in run() and passed on to
     * the connect path.
     */
    public final long timestamp;

    public BleDeviceTask(BleScanCallback cb, BluetoothDevice d, String n, String t, long ts) {
        this.callback = cb;
        this.device = d;
        this.name = n;
        this.target = t;
        this.timestamp = ts;
    }

    @Override
    public final void run() {
        BlePage page = (BlePage) this.callback.target;
        long now = SystemClock.elapsedRealtime();
        long ts = this.timestamp;

        // If SimCatUtils.isWithinWindow rejects the listing time against now, the user sees "device
        // unavailable" and no connect is attempted.
        if (!SimCatUtils.isWithinWindow(ts, now)) {
            page.statusText.setText(page.strings().translate("ble.deviceUnavailable"));
        } else {
            BluetoothDevice d = this.device;
            String t = this.target;

            // Only the "beesim" target shows a confirmation dialog; its connect button hands the
            // same device and timestamp to DeviceClickListener.
            if ("beesim".equals(t)) {
                LocaleStrings s = page.strings();
                new AlertDialog.Builder(page)
                        .setTitle("BeeSIM BLE")
                        .setMessage(s.translate("profiles.bleHint"))
                        .setNegativeButton(s.translate("common.cancel"), null)
                        .setPositiveButton(s.translate("common.connect"), new DeviceClickListener(page, d, ts))
                        .show();
            } else {
                page.connect(d, this.name, ts);
            }
        }
    }
}
