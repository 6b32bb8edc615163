/*
 * Reports a RuntimeException on MainActivity. Mode 0 calls showReadError, and any other mode calls
 * showActionError.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class ErrorTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final RuntimeException error;

    public ErrorTask(MainActivity mainActivity, RuntimeException runtimeException, int n) {
        this.mode = n;
        this.activity = mainActivity;
        this.error = runtimeException;
    }

    public void run() {
        if (this.mode != 0) {
            MainActivity.showActionError(this.activity, this.error);
            return;
        }
        MainActivity.showReadError(this.activity, this.error);
    }
}
