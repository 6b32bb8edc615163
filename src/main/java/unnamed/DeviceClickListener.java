/*
 * Handles the choice of a Bluetooth device from a dialog by resetting the BLE page and posting a
 * deferred action for that device.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

public final class DeviceClickListener implements DialogInterface.OnClickListener {
    public final BluetoothDevice device;
    public final BlePage enabled;
    public final long iccid;

    public DeviceClickListener(BlePage blePage, BluetoothDevice bluetoothDevice, long l) {
        this.enabled = blePage;
        this.device = bluetoothDevice;
        this.iccid = l;
    }

    public void onClick(DialogInterface hmacDialog, int n) {
        BlePage blePage = this.enabled;
        // Scanning stops, and the stored profile list and the views are cleared, before the action
        // for the chosen device and its iccid value is posted.
        blePage.stopScanning();
        blePage.profileList = null;
        blePage.container.removeAllViews();
        blePage.postToUi(new DeferredAction(blePage, this.iccid, device, 0));
    }
}
