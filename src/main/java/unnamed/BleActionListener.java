/*
 * Handles taps on one BLE page, with actionId choosing the behaviour: 0 starts a scan, 1 runs the
 * page action, 2 opens the camera QR scan, and any other id opens the gallery QR picker. Actions 0
 * and 1 first make sure the runtime permissions and the connection exist. When they don't, the
 * listener sets a pending flag on the BlePage and then requests permissions or connects, instead
 * of acting right away.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import org.jm01.euicc.MainActivity;

public final class BleActionListener implements View.OnClickListener {
    public final int actionId;
    public final BlePage host;
    public BleActionListener(BlePage page, int actionId) {
        this.actionId = actionId;
        this.host = page;
    }

    @Override
    public final void onClick(View v) {
        // One listener instance is created per button, and its fixed actionId picks the branch.
        switch (actionId) {
            case 0: {
                // On API 31 and later BLE scanning needs both BLUETOOTH_SCAN and
                // BLUETOOTH_CONNECT. If either is missing, the scan is flagged as pending and both
                // are requested under code 99.
                if (Build.VERSION.SDK_INT >= 31 &&
                        (host.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                                host.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    host.scanPending = true;
                    host.requestPermissionsCompat(new String[]{
                            android.Manifest.permission.BLUETOOTH_SCAN,
                            android.Manifest.permission.BLUETOOTH_CONNECT
                    }, 99);
                } else if (Build.VERSION.SDK_INT < 31 && host.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    host.scanPending = true;
                    host.requestPermissionsCompat(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                } else if (host.connection == null) {
                    host.scanPending = true;
                    host.connect();
                } else {
                    host.startScan();
                }
                break;
            }
            case 1: {
                // Mirrors the scan path: without a connection the action is only flagged through
                // actionPending and a connect is started.
                if (host.connection == null) {
                    host.actionPending = true;
                    host.connect();
                } else {
                    host.runTask(new ViewUpdateTask(host, 1));
                }
                break;
            }
            case 2: {
                Activity qrActivity = host.activity;
                // The QR launchers exist only on MainActivity, so under any other host Activity
                // this tap does nothing.
                if (qrActivity instanceof MainActivity) ((MainActivity) qrActivity).launchBleQrScan();
                break;
            }
            default: {
                Activity galleryActivity = host.activity;
                if (galleryActivity instanceof MainActivity) ((MainActivity) galleryActivity).launchBleQrGallery();
                break;
            }
        }
    }

}
