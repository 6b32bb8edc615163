/*
 * Plays one of three roles, picked by kind and by which interface method is called. Target is a
 * String for check and buildJson, and an Activity for onFailure.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;

import org.jm01.euicc.PassportActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class PassportCheckTask implements JsonSource, ThrowingCheck, OnFailureListener {
    public final int kind;
    public final Object target;

    public PassportCheckTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean check() throws Exception {
        switch (this.kind) {
            case 2:
                return PassportActivity.requestLoginCode((String) this.target);
            case 3:
                return PassportActivity.handleTicket((String) this.target);
            default:
                // Every kind other than 2 and 3 finishes sign-in, then forces a fresh verification
                // of the shared default gate and reports whether it now holds a valid token.
                UiaClient.completeSignIn((String) this.target);
                return PassportGate.DEFAULT.refresh();
        }
    }

    @Override
    public JSONObject buildJson() throws JSONException {
        switch (this.kind) {
            case 0:
                return new JSONObject().put("ref", (String) this.target).put("confirm", true);
            default:
                return new JSONObject().put("ref", (String) this.target).put("confirm", true);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        // String.valueOf turns a null message into the text null before it is shown on the UI
        // thread.
        String message = String.valueOf(exception.getMessage());
        Activity activity = (Activity) this.target;
        activity.runOnUiThread(new BackgroundTask(activity, message));
    }
}
