/*
 * Receives BLE scan callbacks and posts each one to the activity's main handler. Results go out as
 * TaskRunnable kind 1, and failures as DeferredTask kind 0 carrying the error code. Built for a
 * BlePage instead, it posts results as DiscoveryResultTask kind 0 and failures as PendingUiAction
 * kind 1 to the page's handler.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.jm01.euicc.BleScanActivity;

public final class BleScanCallback extends ScanCallback {
    public final BleScanActivity scanActivity;
    public final BlePage target;

    public BleScanCallback(BleScanActivity activity) {
        this.scanActivity = activity;
        this.target = null;
    }

    public BleScanCallback(BlePage page) {
        this.scanActivity = null;
        this.target = page;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        if (target != null) {
            target.handler.post(new DiscoveryResultTask(this, result, 0));
            return;
        }
        scanActivity.main.post(new TaskRunnable(this, result, 1));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        if (target != null) {
            target.handler.post(new PendingUiAction(this, errorCode, 1));
            return;
        }
        scanActivity.main.post(new DeferredTask(this, errorCode, 0));
    }
}
