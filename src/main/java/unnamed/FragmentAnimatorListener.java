/*
 * Runs when a fragment's animator finishes. It ends the container's view transition and clears the
 * fragment's stored animator. If an animator had been running and the view has already left the
 * container, it moves the fragment to its pending state.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

public final class FragmentAnimatorListener extends AnimatorListenerAdapter {
    public final androidx.fragment.app.j fragmentManager;
    public final View view;
    public final ViewGroup container;
    public final androidx.fragment.app.f fragment;

    public FragmentAnimatorListener(androidx.fragment.app.j fragmentManager, ViewGroup container, View view,
            androidx.fragment.app.f fragment) {
        super();
        this.fragmentManager = fragmentManager;
        this.container = container;
        this.view = view;
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        container.endViewTransition(view);
        androidx.fragment.app.f fragment = this.fragment;
        // The animator is read before it is cleared. A null result means nothing was animating, so
        // no state move is made.
        Animator oldAnimator = fragment.getAnimator();
        fragment.setAnimator(null);
        // indexOfChild below 0 means the view was removed during the animation.
        if (oldAnimator != null && container.indexOfChild(view) < 0) {
            androidx.fragment.app.f current = this.fragment;
            int stateAfterAnimating = current.getStateAfterAnimating();
            fragmentManager.T(current, stateAfterAnimating, 0, 0, false);
        }
    }
}
