/*
 * ScrollView used by the call screen (CallScreen) that claims a gesture for itself when its owner's content
 * is too tall for the owner's scroll area.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public final class ScrollGuardView extends ScrollView {
    public final CallScreen owner;
    public ScrollGuardView(final CallScreen owner, final Context context) {
        super(context);
        this.owner = owner;
    }

    // Keeps the touch for this view when its content is taller than the owner's scroll area
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == 0) {
            final CallScreen owner = this.owner;
            // The space available is the scroll area's measured height minus its top and bottom
            // padding.
            if (owner.smsLogView.getMeasuredHeight() > owner.smsScroll.getMeasuredHeight() - owner.smsScroll.getPaddingTop() - owner.smsScroll.getPaddingBottom()) {
                // Asking the parents not to intercept stops an outer scroller from taking over the
                // drag.
                this.requestDisallowInterceptTouchEvent(true);
            }
        }
        // ScrollView's own interception logic still decides the return value.
        return super.onInterceptTouchEvent(motionEvent);
    }
}
