/*
 * Handles the confirm button of a Bluetooth connect dialog. If the device was seen recently
 * enough, it takes the entered secret, resets the host page and hands a new BleSimReaderChannel to
 * a background task; otherwise it only shows an unavailable message.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.EditText;

public final class ConnectClickListener implements DialogInterface.OnClickListener {
    public final BlePage host;
    public final long lastSeenTime;
    public final EditText input;
    public final String address;
    public final BluetoothDevice device;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the age check.
        long now = SystemClock.elapsedRealtime();
        if (!SimCatUtils.isWithinWindow(lastSeenTime, now)) {
            host.statusView.setText(host.strings().get("ble.deviceUnavailable"));
            return;
        }
        String secret = input.getText().toString();
        // The field is emptied right after it is read, so the secret does not stay in the dialog.
        input.setText("");
        BleSimReaderChannel channel = new BleSimReaderChannel(address, secret);
        // Old state, the pending card and all views are dropped before the background task is
        // queued.
        host.clearState();
        host.pendingCard = null;
        host.container.removeAllViews();
        host.post(new BackgroundTask(host, channel, device, 1));
    }

    public ConnectClickListener(BlePage host, long lastSeenTime, EditText input, String address, BluetoothDevice device) {
        this.host = host;
        this.lastSeenTime = lastSeenTime;
        this.input = input;
        this.address = address;
        this.device = device;
    }

}
