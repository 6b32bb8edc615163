/*
 * Wraps one of two MainActivity card steps as a Runnable holding the activity and state. Kind 0
 * runs runApplyOpOutcome, and any other kind runs runBeginRead.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class MainActivityCardTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ProfileList state;

    public MainActivityCardTask(MainActivity activity, ProfileList state, int i) {
        this.kind = i;
        this.activity = activity;
        this.state = state;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        if (i == 0) {
            MainActivity.runApplyOpOutcome(this.activity, this.state);
        } else {
            MainActivity.runBeginRead(this.activity, this.state);
        }
    }
}
