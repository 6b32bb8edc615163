/*
 * When the animation ends, posts a task to the stored view's message queue and then forwards the
 * end callback to the wrapped listener.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

public final class PostingAnimationListener extends DelegatingAnimationListener {
    /**
     * Must be set before the animation ends, since onAnimationEnd dereferences it with no null
     * check.
     */
    public View view;

    public PostingAnimationListener(Animation.AnimationListener listener) {
        super(listener);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View view = this.view;
        view.isAttachedToWindow();
        view.post(new TaskRunnable3(5, this));
        super.onAnimationEnd(animation);
    }
}
