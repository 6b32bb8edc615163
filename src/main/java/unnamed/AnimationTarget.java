/*
 * Holds either a view Animation or an Animator. Each typed constructor sets one field and clears
 * the other; loadAnimator replaces the animator by a name lookup.
 */
package unnamed;

import android.animation.Animator;
import android.view.animation.Animation;

public final class AnimationTarget {
  public Object animation;
  public Object animator;

  public AnimationTarget() {
  }

  public AnimationTarget(Animator animator) {
    this.animator = animator;
    animation = null;
  }

  public void loadAnimator(String name) {
    animator = Strings.resolve(name);
  }

  public AnimationTarget(Animation animation) {
    this.animation = animation;
    animator = null;
  }
}
