/*
 * Animator listener that runs an optional action when the animation ends, unless the owning
 * MainActivity has been destroyed.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import org.jm01.euicc.MainActivity;

public final class EndActionListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final Runnable endAction;

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Once the activity is destroyed the action is skipped. A null action is also allowed and
        // does nothing.
        if (activity.destroyed) return;
        Runnable runnable = this.endAction;
        if (runnable != null) {
            runnable.run();
        }
    }

    public EndActionListener(MainActivity mainActivity, Runnable runnable) {
        this.activity = mainActivity;
        this.endAction = runnable;
    }
}
