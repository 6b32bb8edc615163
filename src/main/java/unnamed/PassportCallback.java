/*
 * Implements ProfileActionListener for two screens, and the mode picks which one. Mode 1 serves a
 * MainActivity: a dismiss starts a named background refresh thread, and a rename is handed to the
 * UI thread as an ActionRunnable2. Any other mode serves a PassportActivity: a rename updates its
 * status line and buttons, and a delete runs a failure action under the passkey.failed keys.
 */
package unnamed;

import android.app.Activity;

import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;

public final class PassportCallback implements ProfileActionListener, AuthCallback {
    public final int mode;
    public final Activity activity;

    private final void clearState() {
    }

    private final void reportError(String s) {
    }

    public PassportCallback(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // As a passkey AuthCallback: a token signs in (onDelete), a failure shows its key and detail
    // (onRename), and a bound passkey refreshes (onDismiss).
    @Override
    public void onSuccess(String result) {
        onDelete(result);
    }

    @Override
    public void onFailure(String code, String message) {
        onRename(code, message);
    }

    @Override
    public void onFinished() {
        onDismiss();
    }

    @Override
    public void onDismiss() {
        // Only mode 1 reacts to dismissal, starting PasskeyBindTask with selector 0 on the thread
        // "passkey-bind-refresh".
        switch (mode) {
            case 1:
                new Thread(new PasskeyBindTask(this, 0), "passkey-bind-refresh").start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRename(String s, String s2) {
        switch (mode) {
            case 1:
                // In mode 1 the stored activity must be a MainActivity, or this cast throws
                // ClassCastException.
                MainActivity mainActivity = (MainActivity) activity;
                ActionRunnable2 task = new ActionRunnable2(this, s, s2, 7);
                mainActivity.runOnUiThread(task);
                break;
            default:
                PassportActivity passportActivity = (PassportActivity) activity;
                // Drops the callback once the screen is destroyed or finishing, so views of a
                // torn-down activity are never written.
                if (passportActivity.destroyed || passportActivity.isFinishing() || passportActivity.isDestroyed()) {
                    return;
                }
                passportActivity.busy = false;
                // The second value is appended after a middle dot only when it is non-empty. For
                // example, s2 "2 keys" gives "<text> · 2 keys", while null or "" gives just the
                // looked-up text of s.
                passportActivity.status.setText(passportActivity.text.text(s) + ((s2 == null || s2.isEmpty()) ? "" : " · " + s2));
                passportActivity.updateButtons();
                break;
        }
    }

    @Override
    public void onDelete(String s) {
        switch (mode) {
            case 1:
                // Mode 1 ignores deletes entirely.
                break;
            default:
                PassportCheckTask fidoFailureListener = new PassportCheckTask(4, s);
                ((PassportActivity) activity).run(fidoFailureListener, "passkey.failed", "passkey.failed");
                break;
        }
    }
}
