/*
 * The four actions of a profile card's menu, each given the profile's ProfileInfo: enable
 * (onFinish), disable (onStart), rename (onResult) and delete (onDelete).
 */
package unnamed;

public interface ProfileCallbacks {
    void onFinish(ProfileInfo info);

    void onStart(ProfileInfo info);

    void onDelete(ProfileInfo info);

    void onResult(ProfileInfo info);
}
