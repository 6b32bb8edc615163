/*
 * When an animation on a list row ends, puts the row back into its resting layout and appearance,
 * then posts a follow-up task to the activity's profile scroll view.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import org.jm01.euicc.MainActivity;

public final class ViewRestoreAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final View view;
    public final LinearLayout.LayoutParams params;
    public final int topMargin;

    public ViewRestoreAnimatorListener(MainActivity activity, View view, LinearLayout.LayoutParams params, int topMargin) {
        this.activity = activity;
        this.view = view;
        this.params = params;
        this.topMargin = topMargin;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        MainActivity activity = this.activity;
        // Does nothing if the activity is destroyed or the view is no longer a direct child of the
        // activity's list, so a late callback cannot touch a removed row.
        if (activity.destroyed) return;
        View view = this.view;
        if (view.getParent() != activity.list) return;
        // -2 is LayoutParams.WRAP_CONTENT, so the row sizes to its content again. The saved top
        // margin is restored, and alpha, translation and scale go back to identity.
        params.height = -2;
        params.topMargin = topMargin;
        view.setLayoutParams(params);
        view.setAlpha(1f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        // The follow-up is posted only when the scroll view exists; otherwise the restore ends
        // here.
        if (activity.profileScroll != null) {
            activity.profileScroll.post(new UiTaskRunnable(6, this));
        }
    }
}
