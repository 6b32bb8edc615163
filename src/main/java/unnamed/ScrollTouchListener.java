/*
 * Touch listener for the call screen (CallScreen) that looks at the action but never consumes the event, so
 * the touched view still handles the touch normally.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class ScrollTouchListener implements View.OnTouchListener {
    public final CallScreen owner;
    public ScrollTouchListener(final CallScreen owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        this.owner.getClass();
        final int actionMasked = motionEvent.getActionMasked();
        // Returns false for every action; only actions 1 and 3 reach the timestamp read below.
        if (actionMasked != 1 && actionMasked != 3) {
            return false;
        }
        System.currentTimeMillis();
        return false;
    }
}
