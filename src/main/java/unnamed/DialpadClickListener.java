/*
 * Forwards a click to one of three DialpadActivity helpers picked by mode, passing the activity,
 * the string fixed at construction and the clicked view. Mode 0 calls invokeToggleFavorite, mode 1
 * calls invokeSetNumber, and any other value calls invokeQuickDial.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.DialpadActivity;

public final class DialpadClickListener implements View.OnClickListener {

    public final int mode;

    public DialpadClickListener(DialpadActivity dialpadactivity, String s, int i) {
        this.mode = i;
        this.activity = dialpadactivity;
        this.text = s;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                DialpadActivity.invokeToggleFavorite(this.activity, this.text, view);
                return;
            case 1:
                DialpadActivity.invokeSetNumber(this.activity, this.text, view);
                return;
            default:
                DialpadActivity.invokeQuickDial(this.activity, this.text, view);
        }
    }

    public final DialpadActivity activity;

    public final String text;
}
