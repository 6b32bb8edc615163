/*
 * Animation listener that forwards events to a wrapped listener. On animation end it posts
 * follow-up work, so that work runs on a later message-loop pass instead of inside the animation
 * callback.
 */
package unnamed;

import android.view.ViewGroup;
import android.view.animation.Animation;

public final class AnimationEndPoster extends DelegatingAnimationListener {
    public final androidx.fragment.app.j fragment;
    public final androidx.fragment.app.f fragmentOwner;
    public final ViewGroup container;

    public AnimationEndPoster(androidx.fragment.app.j fragment, Animation.AnimationListener listener, ViewGroup container,
            androidx.fragment.app.f fragmentOwner) {
        super(listener);
        this.fragment = fragment;
        this.container = container;
        this.fragmentOwner = fragmentOwner;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        // Kind 4 tells TaskRunnable3 which action to run with this listener.
        TaskRunnable3 runnable = new TaskRunnable3(4, this);
        container.post(runnable);
    }
}
