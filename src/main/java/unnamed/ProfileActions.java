/*
 * A callback set with four hooks, each receiving the ProfileEntry concerned: start, result,
 * failure and finish.
 */
package unnamed;

public interface ProfileActions {
    void onStart(ProfileEntry profile);

    void onResult(ProfileEntry profile);

    void onFailure(ProfileEntry profile);

    void onFinish(ProfileEntry profile);
}
