/*
 * Routes a click on a view to a stored Runnable according to an integer mode. Modes 1 and 2 hand
 * the action and the clicked view to a static handler on DialpadActivity or KeepAliveActivity, and
 * every other mode runs the action directly.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.KeepAliveActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public ActionClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // The mode selects which screen handles the click.
        switch (mode) {
            // Mode 0 and the default branch do the same thing, so an unknown mode still runs the
            // action instead of dropping the click.
            case 0:
                action.run();
                return;
            case 1:
                DialpadActivity.handleActionClick(action, view);
                return;
            case 2:
                KeepAliveActivity.handleActionClick(action, view);
                return;
            default:
                action.run();
                return;
        }
    }
}
