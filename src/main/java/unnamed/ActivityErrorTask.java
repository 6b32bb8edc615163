/*
 * Runnable that passes a stored RuntimeException to one of two static MainActivity handlers,
 * chosen by kind, so the error is handled wherever the task is posted.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class ActivityErrorTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final RuntimeException error;
    public ActivityErrorTask(MainActivity activity, RuntimeException error, int kind) { this.kind = kind; this.activity = activity; this.error = error; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.showLocalReadError(activity, error); break;
            // Any kind other than 0 goes to the unified-read handler.
            default: MainActivity.showMainReadError(activity, error); break;
        }
    }
}
