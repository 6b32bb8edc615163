/*
 * Two-step runnable. Kind 0 sets up the account session off the UI thread, then posts kind 1 to
 * the activity's UI thread. Kind 1 clears the bind busy flag and refreshes the passkey list with
 * the success text.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class PasskeyBindTask implements Runnable {
    public final int kind;
    public final PassportCallback owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PassportCallback cb = owner;
                // Exceptions are caught and dropped, so the UI step below always gets posted.
                try {
                    UiaClient.completeSignIn(UiaClient.loadSessionOrEmpty());
                } catch (Exception ignored) {
                }
                PasskeyBindTask next = new PasskeyBindTask(cb, 1);
                ((MainActivity) cb.activity).runOnUiThread(next);
                return;
            }
            default: {
                // Runs on the UI thread, where the activity's fields and views are changed.
                MainActivity ma = (MainActivity) owner.activity;
                ma.passkeyBindBusy = false;
                ma.refreshPasskeys(ma.passkeyText("passkey.bindSuccess"));
                return;
            }
        }
    }

    public PasskeyBindTask(PassportCallback callback, int kind) {
        this.kind = kind;
        this.owner = callback;
    }
}
