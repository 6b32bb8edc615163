/*
 * Receives the result of an update check as one UpdateInfo.
 */
package unnamed;

public interface UpdateCallback {
    void onResult(UpdateInfo info);
}
