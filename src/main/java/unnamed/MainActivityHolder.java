/*
 * Adapts the AuthCallback and ProfileCallbacks interfaces to one activity. For the auth callbacks,
 * kind 0 means MainActivity and any other value means PassportActivity. Each profile callback
 * forwards to a MainActivity preview or rename method and casts without checking kind, so those
 * callbacks need a holder built around a MainActivity.
 */
package unnamed;

import android.app.Activity;

import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;

public final class MainActivityHolder implements AuthCallback, ProfileCallbacks {
    // 0: bound to MainActivity, otherwise to PassportActivity.
    public final int kind;

    public final Activity activity;

    private final void idle() {
    }

    private final void ignoreText(String text) {
    }

    @Override
    public void onFinished() {
        switch (this.kind) {
            case 0: {
                // After a kind 0 auth flow finishes, a passkey bind refresh runs on its own thread
                // named "passkey-bind-refresh".
                final PasskeyBindTask task = new PasskeyBindTask(new PassportCallback(this.activity, 1), 0);
                new Thread(task, "passkey-bind-refresh").start();
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onFailure(String str, String str2) {
        switch (this.kind) {
            case 0: {
                final MainActivity instance = (MainActivity) this.activity;
                // For MainActivity the failure is posted to the UI thread as a kind 9
                // BackgroundTask carrying both strings.
                final BackgroundTask task = new BackgroundTask(this, str, str2, 9);
                instance.runOnUiThread(task);
                return;
            }
            default: {
                final PassportActivity instance2 = (PassportActivity) this.activity;
                // A destroyed or finishing PassportActivity gets no update. Otherwise the first
                // string is translated and the detail is appended after a dot: ("passkey.failed",
                // "timeout") shows the translation followed by " · timeout", and a null or empty
                // detail adds nothing.
                if (instance2.destroyed || instance2.isFinishing() || instance2.isDestroyed()) {
                } else {
                    instance2.busy = false;
                    final String formatting;
                    if ((str2 == null) || str2.isEmpty()) {
                        formatting = "";
                    } else {
                        formatting = " \u00b7 " + str2;
                    }

                    final String string2 = instance2.text.translate(str) + formatting;

                    instance2.status.setText(string2);
                    instance2.updateButtons();
                }
                return;
            }
        }
    }

    @Override
    public void onSuccess(String str) {
        switch (this.kind) {
            case 0: {
                return;
            }
            default: {
                final PassportActivity obj = (PassportActivity) this.activity;
                // Kind 0 ignores success. Otherwise a kind 4 PassportCheckTask holding the result
                // string runs through the activity, with "passkey.failed" given as both message
                // keys.
                final PassportCheckTask task = new PassportCheckTask(4, str);
                obj.run(task, "passkey.failed", "passkey.failed");
                return;
            }
        }
    }

    @Override
    public void onFinish(ProfileInfo info) {
        final MainActivity instance = (MainActivity) activity;
        instance.previewSwitch(info);
    }

    @Override
    public void onStart(ProfileInfo profileInfo) {
        final MainActivity instance = (MainActivity) this.activity;
        instance.previewDisable(profileInfo);
    }

    @Override
    public void onDelete(ProfileInfo info) {
        final MainActivity instance = (MainActivity) this.activity;
        instance.previewDelete(info);
    }

    @Override
    public void onResult(ProfileInfo profileInfo) {
        final MainActivity instance = (MainActivity) this.activity;
        instance.promptRenameProfile(profileInfo);
    }

    public MainActivityHolder(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
