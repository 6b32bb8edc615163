/*
 * Receives BLE scan callbacks and posts each one to the activity's main handler. Results go out as
 * TaskRunnable kind 1, and failures as DeferredTask kind 0 carrying the error code.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.jm01.euicc.BleScanActivity;

public final class BleScanCallback extends ScanCallback {
    public final BleScanActivity scanActivity;

    public BleScanCallback(BleScanActivity activity) {
        this.scanActivity = activity;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        scanActivity.main.post(new TaskRunnable(this, result, 1));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        scanActivity.main.post(new DeferredTask(this, errorCode, 0));
    }
}
