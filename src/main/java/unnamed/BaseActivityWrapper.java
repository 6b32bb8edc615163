/*
 * Wraps an Activity as a Context so that page objects can work as a Context while still reaching
 * the Activity for UI-thread work and permission requests. The lifecycle and visibility hooks do
 * nothing unless a subclass overrides them.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.View;

public abstract class BaseActivityWrapper extends ContextWrapper {
    /**
     * The wrapped Activity. It is the same object passed to super, so Context calls and Activity
     * calls act on one instance.
     */
    public final Activity activity;
    // Lifecycle hooks, empty by default
    public void onDestroyPage() {}
    public void onPause() {}
    // Called when a hosted page is shown or hidden.
    public void onOpened() {}
    public void onClosed() {}
    public final void runOnUi(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
    /**
     * Calls Activity.requestPermissions directly, so the result arrives through the Activity's
     * permission callback under the given requestCode.
     */
    public final void requestPermissionsCompat(String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    public View contentView;
    public BaseActivityWrapper(Activity activity) {
        super(activity);
        this.activity = activity;
    }
}
