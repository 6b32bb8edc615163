/*
 * Outcome of one update check. notify is set when the server answered the check; available when
 * it offers a newer version than the running one.
 */
package unnamed;

import java.util.List;

public final class UpdateInfo {
    public final boolean notify;
    public final boolean available;
    public final String latestVersion;
    public final String downloadUrl;
    public final List<String> notes;

    public UpdateInfo(boolean notify, boolean available, String latestVersion, String downloadUrl, List<String> notes) {
        this.notify = notify;
        this.available = available;
        this.latestVersion = latestVersion;
        this.downloadUrl = downloadUrl;
        this.notes = notes;
    }
}
