/*
 * Forwards the end of a camera autofocus, with its success flag and camera, to
 * QrScanActivity.onAutoFocusDone.
 */
package unnamed;

import android.hardware.Camera;

import org.jm01.euicc.QrScanActivity;

public final class AutoFocusListener implements Camera.AutoFocusCallback {
    public final void onAutoFocus(boolean success, Camera camera) {
        QrScanActivity.onAutoFocusDone(success, camera);
    }
}
