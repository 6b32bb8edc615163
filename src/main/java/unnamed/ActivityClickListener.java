/*
 * Sends a click to one of three actions picked by the mode given at construction. Modes 0 and 1
 * call static DialpadActivity helpers with the activity and the clicked view. Any other mode calls
 * CallbookStore.clearRecents and then refreshRecents on a CallScreen.
 */
package unnamed;

import android.content.ContextWrapper;
import android.view.View;

import org.jm01.euicc.DialpadActivity;

public final class ActivityClickListener implements View.OnClickListener {

    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                DialpadActivity.invokeClearRecentBook((DialpadActivity) this.context, view);
                return;
            case 1:
                DialpadActivity.invokeToggleSpeaker((DialpadActivity) this.context, view);
                return;
            default:
                // Every mode other than 0 and 1 lands here, so the context must then be a
                // CallScreen or the cast throws.
                CallScreen callScreen = (CallScreen) this.context;
                CallbookStore.clearRecents(callScreen);
                callScreen.refreshRecents();
        }
    }

    public final ContextWrapper context;

    public ActivityClickListener(ContextWrapper contextwrapper, int i) {
        this.mode = i;
        this.context = contextwrapper;
    }
}
