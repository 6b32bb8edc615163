/*
 * Frame layout with five fixed slots for full-size module views that shows one at a time, chosen
 * by a rounded progress index. setProgress clamps the index to 0–4. It runs a 150 ms decelerating
 * animator when three things hold: animators are enabled, the index changed and the layout has
 * width. The animator's update listener fades between the old and new modules, and its end
 * listener calls refreshModules to settle the final state. In every other case the state is
 * settled at once.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public final class ModuleStripLayout extends FrameLayout {
    /**
     * Slots are indexed 0 to 4, and an empty slot is skipped during refresh.
     */
    public final View[] views = new View[5];
    public float progress;
    public ValueAnimator animator;

    public ModuleStripLayout(Context context) {
        super(context);
        setClipChildren(true);
    }

    public final void addModule(View view, int index) {
        // Each slot can be filled only once, and a view that already has a parent is rejected.
        if (views[index] != null || view.getParent() != null) {
            throw new IllegalStateException("Module view already owned");
        }
        views[index] = view;
        super.addView(view, new LayoutParams(-1, -1));
        refreshModules();
    }

    public final void setProgress(float value) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // For example, 2.6 becomes 3, -1 becomes 0 and 7.2 becomes 4.
        int clamped = Math.round(Math.max(0.0f, Math.min(4.0f, value)));
        // The previous index is read before progress is overwritten, so the animation gets both
        // its start and end.
        int rounded = Math.round(progress);
        progress = clamped;
        // When the index is unchanged or the width is zero, the layout jumps straight to the
        // settled state.
        if (ValueAnimator.areAnimatorsEnabled() && rounded != clamped && getWidth() > 0) {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(150L);
            animator.setInterpolator(new DecelerateInterpolator(1.6f));
            animator.addUpdateListener(new ViewFadeListener(this, clamped, rounded));
            animator.addListener(new ModuleAnimatorListener(this));
            animator.start();
        } else {
            refreshModules();
        }
    }

    /**
     * Resets alpha, translation and scale to neutral, shows only the slot matching the rounded
     * progress, and hides the other slots and their descendants from accessibility.
     */
    public final void refreshModules() {
        int current = Math.round(progress);
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view != null) {
                boolean isCurrent = i == current;
                view.setAlpha(1.0f);
                view.setTranslationX(0.0f);
                view.setScaleY(1.0f);
                view.setVisibility(isCurrent ? VISIBLE : GONE);
                view.setImportantForAccessibility(isCurrent
                        ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancel also calls onAnimationEnd on the listeners, so the reference is cleared and the
        // modules are refreshed before detaching.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
