package unnamed;

import android.view.View;

import org.jm01.euicc.BleScanActivity;

public final class BleScanSelectClickListener implements View.OnClickListener {
    public final String label;
    public final String container;
    public final String deviceId;
    public final int mode;
    public final long timestamp;
    public final BleScanActivity activity;

    public BleScanSelectClickListener(BleScanActivity activity, String deviceId, String label, String container, int mode, long timestamp) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.label = label;
        this.container = container;
        this.mode = mode;
        this.timestamp = timestamp;
    }

    @Override
    public final void onClick(View view) {
        String string = deviceId;
        String string2 = label;
        int i = mode;
        BleScanActivity.onDeviceCardClicked(activity, string, string2, this.container, i, timestamp, view);
    }
}
