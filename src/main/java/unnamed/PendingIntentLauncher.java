/*
 * Success listener for a FIDO2 request that launches the returned pending intent from an activity,
 * and reports launch failures back on the UI thread.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.fido.fido2.Fido2PendingIntent;
import com.google.android.gms.tasks.OnSuccessListener;

public final class PendingIntentLauncher implements OnSuccessListener {
    public final Activity activity;
    public final int requestCode;
    public PendingIntentLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onSuccess(Object o) {
        Activity activity = this.activity;
        int requestCode = this.requestCode;
        Fido2PendingIntent result = (Fido2PendingIntent) o;
        try {
            // The pending intent is started for a result, so the outcome returns to the activity
            // under requestCode.
            result.launchPendingIntent(activity, requestCode);
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the task always receives text.
            final String status = String.valueOf(e.getMessage());
            activity.runOnUiThread(new BackgroundTask(activity, status));
        }
    }

}
