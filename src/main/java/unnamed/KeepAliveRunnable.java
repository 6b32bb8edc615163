/*
 * Runnable that passes its JSONArray and activity to one of three static KeepAliveActivity
 * handlers picked by kind: 0 for loaded records, 1 for refreshed records, any other value for
 * applying cloud records.
 */
package unnamed;

import org.jm01.euicc.KeepAliveActivity;
import org.json.JSONArray;

public final class KeepAliveRunnable implements Runnable {
    public final int kind;
    public final KeepAliveActivity activity;
    public final JSONArray array;

    public KeepAliveRunnable(KeepAliveActivity activity, JSONArray array, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.array = array;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: KeepAliveActivity.onRecordsLoaded(activity, array); break;
            case 1: KeepAliveActivity.onRecordsRefreshed(activity, array); break;
            default: KeepAliveActivity.applyCloudRecords(activity, array);
        }
    }
}
