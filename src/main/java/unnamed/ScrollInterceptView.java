package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view that keeps its parent from taking over a touch
 * while its content is taller than its visible area.
 */
public final class ScrollInterceptView extends ScrollView
{

    public final CallScreen owner;

    public ScrollInterceptView(CallScreen owner, Context context)
    {
        super(context);
        this.owner = owner;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                CallScreen owner = this.owner;
                if (owner.smsLogView.getMeasuredHeight() > owner.smsScroll.getMeasuredHeight() - owner.smsScroll.getPaddingTop() - owner.smsScroll.getPaddingBottom())
                {
                    requestDisallowInterceptTouchEvent(true);
                }
        }
        // Still delegates so ScrollView's own drag detection works.
        return super.onInterceptTouchEvent(event);
    }
}
