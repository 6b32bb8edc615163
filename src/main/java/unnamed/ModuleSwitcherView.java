/*
 * Shows one of up to five full-size child views at a time and animates between them when the
 * position changes. addModule fills a fixed slot. setPosition clamps and rounds the requested
 * index, then either snaps straight there or runs a 150 ms animator that fades and slides the old
 * and new views. Both paths finish in applyPosition, which resets transforms and hides every view
 * except the active one. resetLayers removes the hardware layers that the animation switches on.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public final class ModuleSwitcherView extends FrameLayout {
    public final View[] modules = new View[5];
    /**
     * After setPosition this always holds a whole number, because the target is rounded before it
     * is stored.
     */
    public float position;
    public ValueAnimator animator;

    public ModuleSwitcherView(Context context) {
        super(context);
        setClipChildren(true);
    }

    public final void addModule(int moduleIndex, View view) {
        // Each slot accepts one view once, and a view that already has a parent is refused. An
        // index outside 0..4 throws from the array access instead.
        if (modules[moduleIndex] != null || view.getParent() != null) throw new IllegalStateException("Module view already owned");
        modules[moduleIndex] = view;
        addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // A newly added view is hidden at once unless its slot is the active one.
        applyPosition();
    }

    public final void setPosition(float nextPosition) {
        if (animator != null) {
            // Cancelling runs the old listener, which snaps to the still-unchanged position before
            // the new target is computed.
            animator.cancel();
            animator = null;
        }
        resetLayers();
        int previous = Math.round(position);
        // The float is clamped before it is rounded. For example, 7.3 gives 4, -0.6 gives 0, and
        // 2.5 gives 3.
        int target = Math.round(Math.max(0, Math.min(modules.length - 1, nextPosition)));
        position = target;
        // The animation is skipped when animators are globally disabled, when the index does not
        // change, or before layout. The slide distance comes from getWidth, so a zero width would
        // give no slide.
        if (!ValueAnimator.areAnimatorsEnabled() || previous == target || getWidth() <= 0) {
            applyPosition();
            return;
        }
        // Only the two views that take part in the transition are drawn through hardware layers
        // while it runs.
        setModuleLayer(previous, true);
        setModuleLayer(target, true);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(150);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            View current = modules[target];
            View old = modules[previous];
            if (current != null) {
                current.setAlpha(progress);
                // When moving to a higher index, the new view starts one full width to the right
                // (translation = width at progress 0) and ends at 0. When moving lower, it starts
                // at -width.
                current.setTranslationX(getWidth() * (target > previous ? 1f - progress : progress - 1f));
                current.setScaleY(0.98f + 0.02f * progress);
                current.setVisibility(View.VISIBLE);
                current.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            if (old != null) {
                old.setAlpha(1f - progress);
                // The old view drifts 16% of the width the opposite way, reaching -0.16 × width at
                // the end of an upward move.
                old.setTranslationX(-getWidth() * 0.16f * progress * (target > previous ? 1f : -1f));
                old.setVisibility(View.VISIBLE);
                old.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                // The platform calls both onAnimationCancel and onAnimationEnd on cancel, so this
                // cleanup can run twice; the repeated applyPosition is idempotent.
                animator = null;
                resetLayers();
                applyPosition();
            }

            @Override public void onAnimationCancel(android.animation.Animator animation) {
                animator = null;
                resetLayers();
                applyPosition();
            }
        });
        animator.start();
    }

    public final void setModuleLayer(int moduleIndex, boolean animating) {
        if (moduleIndex >= 0 && moduleIndex < modules.length && modules[moduleIndex] != null) {
            modules[moduleIndex].setLayerType(animating ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }
    }

    public final void resetLayers() {
        for (int i = 0; i < modules.length; i++) setModuleLayer(i, false);
    }

    public final void applyPosition() {
        int active = Math.round(position);
        for (int i = 0; i < modules.length; i++) {
            View view = modules[i];
            if (view == null) continue;
            boolean visible = i == active;
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleY(1f);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            // NO_HIDE_DESCENDANTS makes accessibility services skip the whole subtree of a hidden
            // module.
            view.setImportantForAccessibility(visible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    @Override public final void onDetachedFromWindow() {
        // Cancelling here makes the listener restore a static layout, so no update runs after
        // detach.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
