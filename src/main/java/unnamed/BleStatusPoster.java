/*
 * Appends a BLE reader entry for a status to a shared list, then posts that list back to
 * MainActivity under one task id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.jm01.euicc.MainActivity;

public final class BleStatusPoster {
    public final MainActivity mainActivity;
    public final List statuses;
    public final long taskId;

    public BleStatusPoster(MainActivity mainActivity, ArrayList statuses, long taskId) {
        this.mainActivity = mainActivity;
        this.statuses = statuses;
        this.taskId = taskId;
    }

    /**
     * A null status or "bluetooth-off" adds no entry but still posts, so the activity always gets
     * the list; entries pile up because the list is the caller's ArrayList, changed in place.
     */
    public final void postStatus(String status) {
        List list = statuses;
        if (status != null && !"bluetooth-off".equals(status)) {
            list.add(new ReaderEntry("ble", "BLE", "", false, status, false, null));
        }
        mainActivity.postCurrent(taskId, new BackgroundTask(this, list, status, 10));
    }
}
