/*
 * On each animation frame, cross-fades two child views of a ModuleStripLayout. The view at
 * fromIndex fades in with the animated value and slides into place, the view at toIndex fades out,
 * and every other non-null child is set GONE. The animator must supply a Float value.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class ViewFadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final ModuleStripLayout owner;
    public final int fromIndex;
    public final int toIndex;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        ModuleStripLayout moduleStripLayout = this.owner;
        moduleStripLayout.getClass();
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        for (int i = 0; i < moduleStripLayout.views.length; i++) {
            View view = moduleStripLayout.views[i];
            if (view != null) {
                int from = this.fromIndex;
                int to = this.toIndex;
                if (i == from) {
                    view.setVisibility(0);
                    view.setAlpha(floatValue);
                    // The offset shrinks from 18 dp to 0 as the value nears 1 and points right
                    // when from is above to. At density 2, value 0.25, going from 2 to 1, it is
                    // 18*2*0.75 = 27 px.
                    float direction = from > to ? 1 : -1;
                    float remaining = 1.0f - floatValue;
                    view.setTranslationX(18.0f * moduleStripLayout.getResources().getDisplayMetrics().density * remaining * direction);
                    view.setImportantForAccessibility(0);
                } else if (i == to) {
                    view.setVisibility(0);
                    view.setAlpha(1.0f - floatValue);
                    view.setTranslationX(0.0f);
                    // The outgoing view and its children are hidden from accessibility while they
                    // are still drawn.
                    view.setImportantForAccessibility(4);
                } else {
                    view.setVisibility(8);
                }
            }
        }
    }

    public ViewFadeListener(ModuleStripLayout moduleStripLayout, int fromIndex, int toIndex) {
        this.owner = moduleStripLayout;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }
}
