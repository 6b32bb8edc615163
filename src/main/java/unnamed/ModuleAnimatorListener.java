/*
 * When the module fade animation ends, clears the strip's animator reference and refreshes its
 * modules so only the current one stays visible.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ModuleAnimatorListener extends AnimatorListenerAdapter {
    public final ModuleStripLayout owner;

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.owner.animator = null;
        this.owner.refreshModules();
    }

    public ModuleAnimatorListener(ModuleStripLayout owner) {
        super();
        this.owner = owner;
    }
}
