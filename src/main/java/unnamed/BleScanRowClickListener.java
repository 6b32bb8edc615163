/*
 * Captures a device id, a label and the row's container at construction. On click, it passes all
 * three plus the clicked view to BleScanActivity.onClearSavedSecretClicked.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import org.jm01.euicc.BleScanActivity;

public final class BleScanRowClickListener implements View.OnClickListener {
    public final String label;
    /**
     * The row's LinearLayout is handed to the handler together with the id and label.
     */
    public final LinearLayout container;
    public final String deviceId;
    public final BleScanActivity activity;

    public BleScanRowClickListener(BleScanActivity activity, String deviceId, String label, LinearLayout container) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.label = label;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        String string = label;
        LinearLayout linearLayout = container;
        BleScanActivity.onClearSavedSecretClicked(activity, deviceId, string, linearLayout, view);
    }
}
