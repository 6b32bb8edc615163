/*
 * Routes each ValueAnimator frame to one of two MainActivity handlers chosen by kind: 0 drives a
 * profile card's removal and any other value drives its entry. Every frame passes the activity,
 * view, layout params and from/to values captured at construction, together with the animator, so
 * the handler can compute the current step between the two values.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

import org.jm01.euicc.MainActivity;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final MainActivity activity;
    public final View view;
    public final LinearLayout.LayoutParams params;
    public final int fromValue;
    public final int toValue;

    public AnimationUpdater(MainActivity activity, View view, LinearLayout.LayoutParams params, int fromValue, int toValue, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.params = params;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                MainActivity.onProfileCardRemoveFrame(
                        activity, view, params, fromValue, toValue, animation);
                return;
            default:
                MainActivity.onProfileCardEnterFrame(
                        activity, view, params, fromValue, toValue, animation);
                return;
        }
    }
}
