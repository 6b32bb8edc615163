/*
 * ScrollView used by KeepAliveSettings that claims a gesture for itself when its owner's content
 * is too tall for the owner's scroll area.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public final class ScrollGuardView extends ScrollView {
    public final KeepAliveSettings owner;
    public ScrollGuardView(final KeepAliveSettings owner, final Context context) {
        super(context);
        this.owner = owner;
    }

    // Keeps the touch for this view when its content is taller than the owner's scroll area
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == 0) {
            final KeepAliveSettings owner = this.owner;
            // The space available is the scroll area's measured height minus its top and bottom
            // padding.
            if (owner.content.getMeasuredHeight() > owner.scrollArea.getMeasuredHeight() - owner.scrollArea.getPaddingTop() - owner.scrollArea.getPaddingBottom()) {
                // Asking the parents not to intercept stops an outer scroller from taking over the
                // drag.
                this.requestDisallowInterceptTouchEvent(true);
            }
        }
        // ScrollView's own interception logic still decides the return value.
        return super.onInterceptTouchEvent(motionEvent);
    }
}
