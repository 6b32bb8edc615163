/*
 * Routes a click to one of three static BleScanActivity handlers. The mode fixed at construction
 * picks the handler, so one listener class serves several buttons.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.BleScanActivity;

public final class BleScanClickListener implements View.OnClickListener {
    public final int mode;
    public final BleScanActivity activity;

    public BleScanClickListener(BleScanActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 goes to onScanToggleClicked and mode 1 to onScanButtonClicked. Any other value,
        // not just 2, falls through to onCloseClicked.
        switch (mode) {
            case 0:
                BleScanActivity.onScanToggleClicked(activity, view);
                break;
            case 1:
                BleScanActivity.onScanButtonClicked(activity, view);
                break;
            default:
                BleScanActivity.onCloseClicked(activity, view);
        }
    }
}
