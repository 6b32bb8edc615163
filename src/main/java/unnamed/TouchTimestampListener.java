/*
 * Touch listener for a CallScreen that checks each event's masked action, handles ACTION_UP and
 * ACTION_CANCEL alike, and returns false for every event.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that never consumes the event.
 */
public final class TouchTimestampListener implements View.OnTouchListener
{

    public final CallScreen owner;

    public TouchTimestampListener(CallScreen owner)
    {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        boolean detected = false;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                System.currentTimeMillis();
                break;
            default:
                break;
        }
        // Returning false leaves the event to the view's own touch handling.
        return detected;
    }
}
