/*
 * Turns a click into a call on a Runnable. Kind 1 passes the runnable and the clicked view to
 * DialpadActivity.handleClick, while kind 0 and every other kind simply run it.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.DialpadActivity;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.run();
                return;
            case 1:
                DialpadActivity.handleClick(this.action, view);
                return;
            default:
                this.action.run();
                return;
        }
    }
}
