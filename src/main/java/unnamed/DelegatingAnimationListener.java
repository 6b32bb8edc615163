/*
 * Forwards each animation callback to a wrapped listener, doing nothing when that listener is
 * null. Start and repeat are final, so subclasses can only extend the end callback, and they must
 * call super to keep forwarding it.
 */
package unnamed;

import android.view.animation.Animation;

public abstract class DelegatingAnimationListener implements Animation.AnimationListener {
    public final Animation.AnimationListener listener;

    public DelegatingAnimationListener(Animation.AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        if (listener != null) listener.onAnimationStart(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) listener.onAnimationEnd(animation);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        if (listener != null) listener.onAnimationRepeat(animation);
    }
}
