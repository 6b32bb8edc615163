/*
 * A container that springs when pressed: it scales toward pressedScale while held and springs
 * back on release, and its horizontal offset follows targetOffset with a short stretch. The frame
 * step is TaskRunnable3 kind 7, posted on every animation frame while animating is set.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;

public final class ElasticView extends FrameLayout {
    /** Spring constants, the same as TabBar's pill: stiffness 320, damping ratio 0.82. */
    public static final float STIFFNESS = 320f;
    public static final float DAMPING = (float) Math.sqrt(320.0) * 1.64F;

    public final TaskRunnable3 springStep = new TaskRunnable3(7, this);
    public boolean animating;
    public long lastFrameTime;
    public boolean pressed;
    public float offset;
    public float targetOffset;
    public float offsetVelocity;
    public float stretch;
    public float stretchVelocity;
    public float pressProgress;
    public float pressVelocity;
    public float scale = 1.0f;
    public float scaleVelocity;
    public float pressedScale = 0.96f;

    public ElasticView(Context context) {
        super(context);
    }

    /** Acceleration of a damped spring at position moving with velocity toward target. */
    public static float springAcceleration(float position, float target, float velocity) {
        return STIFFNESS * (target - position) - DAMPING * velocity;
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Shows the spring state: offset as translation, scale and stretch as the view's scale. */
    public void applyTransform() {
        setTranslationX(offset);
        setScaleX(scale * (1.0f + stretch));
        setScaleY(scale * (1.0f - stretch * 0.5f));
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (this.pressed == pressed) return;
        this.pressed = pressed;
        if (!animating) {
            animating = true;
            lastFrameTime = SystemClock.uptimeMillis();
            postOnAnimation(springStep);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(springStep);
        animating = false;
        super.onDetachedFromWindow();
    }
}
