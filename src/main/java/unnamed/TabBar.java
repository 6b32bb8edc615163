/*
 * A four-tab bottom navigation bar that draws a rounded pill behind the current tab. The bar takes
 * every touch itself: the pill follows the finger during a drag, and lifting the finger inside the
 * bar commits the tab under it. selectedIndex holds the committed tab and targetIndex the tab
 * under the finger; currentX is where the pill is drawn and targetX is where it should rest.
 * Commits reach the owner as tab keys through listener, while selectTab lets the owner move the
 * bar from outside. Settling runs through springRunner, which is posted on animation frames, and
 * is skipped in favour of an instant jump when system animations are off.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

public final class TabBar extends LinearLayout {
    /**
     * Damping coefficient for springForce. With stiffness 320 it equals 1.64·√320 ≈ 29.3, a
     * damping ratio of 1.64/2 = 0.82, so the pill settles with a slight overshoot.
     */
    public static final float springFactor = (float) Math.sqrt(320.0) * 1.64F;

    /**
     * Receives the tab key, for example "profiles", each time commitSelection runs, even when the
     * same tab is committed again.
     */
    public final Consumer listener;
    public final int touchSlop;
    public final DelayedTask springRunner = new DelayedTask(2, this);
    public final GradientDrawable pillBackground;

    public static final String[] tabKeys = {"overview", "profiles", "call", "tools"};
    public static final String[] tabLabels = {"Overview", "Setup", "Call", "More"};

    public int selectedIndex;
    public int targetIndex;

    public boolean dragging;
    public boolean moved;
    /**
     * True only while listener runs, so a selectTab call made from inside the listener updates the
     * styles without restarting the pill animation.
     */
    public boolean programmaticSelect;
    public float downX;
    public float lastTouchX;
    /**
     * The pointer being tracked, so that a second finger neither moves the pill nor ends the drag.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * currentX is in view pixels, as is targetX; onSizeChanged and selectTab reset them from
     * tabCenterX.
     */
    public float currentX;
    public float targetX;
    public float velocityX;
    public float offsetY;
    public float velocityY;
    public float pillScale = 1.0F;
    public float stretch = 1.0F;
    public float pressLevel;

    public long lastEventTime;
    public boolean animating;
    public long animStartTime;

    public float momentum;
    public float offsetVelocity;

    public TabBar(Activity activity, String selectedKey, ActionConsumer listener) {
        super(activity);
        this.listener = listener;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        pillBackground = new GradientDrawable();
        pillBackground.setColor(0x283B82F6);
        pillBackground.setCornerRadius(SimCatUtils.dpToPxFloat(activity, 26));
        pillBackground.setStroke(Math.max(1, Math.round(SimCatUtils.dpToPxFloat(activity, 0.8F))), 0x4D60A5FA);
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOrientation(HORIZONTAL);
        setPadding(dp(6), dp(6), dp(6), dp(6));
        setClipChildren(false);
        setClipToPadding(false);

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xF0131B2E, 0xF20F1626});
        bg.setCornerRadius(SimCatUtils.dpToPxFloat(activity, 34));
        bg.setStroke(Math.max(1, Math.round(SimCatUtils.dpToPxFloat(activity, 0.9F))), 0x24FFFFFF);
        setBackground(bg);
        setElevation(0);

        LocaleStrings localeManager = new LocaleStrings(activity);
        String[] keys = {"nav.overview", "nav.profiles", "nav.calls", "nav.more"};
        // The loop assumes one child per entry of tabKeys, because tabWidth and xToIndex divide
        // the bar by tabKeys.length and not by getChildCount.
        for (int index = 0; index < tabKeys.length; index++) {
            String label = localeManager.getString2(keys[index]);
            // getString2 returns the key itself when no translation exists, so that case is
            // detected and the built-in English label is used instead.
            if (label.equals(keys[index])) label = tabLabels[index];

            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(4), dp(2), dp(4), dp(2));
            item.setContentDescription(label);
            item.setFocusable(true);
            item.setFocusableInTouchMode(false);
            item.setStateListAnimator(null);

            // If selectedKey matches no tab, selectedIndex keeps its default of 0 and the first
            // tab starts selected.
            if (tabKeys[index].equals(selectedKey)) selectedIndex = index;
            int iconKind = index == 0 ? 0 : index == 1 ? 2 : index == 2 ? 3 : 4;
            ImageView icon = new ImageView(activity);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageDrawable(new VectorIcon(iconKind, dp(25)));
            item.addView(icon, new LinearLayout.LayoutParams(dp(27), dp(27)));

            TextView text = new TextView(activity);
            text.setText(label);
            text.setTextSize(10.5F);
            text.setGravity(Gravity.CENTER);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            text.setLetterSpacing(0.01F);
            text.setTextColor(0xFF94A3B8);
            text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            text.setIncludeFontPadding(false);
            text.setMaxLines(1);
            text.setHorizontallyScrolling(false);
            text.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = dp(2);
            item.addView(text, textParams);

            GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xFFFFFFFF);
            mask.setCornerRadius(SimCatUtils.activityDpToPx(activity, 30));
            RippleDrawable ink = new RippleDrawable(ColorStateList.valueOf(0x223E65AB), null, mask);
            item.setBackground(ink);
            item.setOnClickListener(new PositionClickListener(this, index));
            // A width of 0 with weight 1 gives each of the four items an equal share of the padded
            // width, which is the geometry tabCenterX assumes.
            addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        targetIndex = selectedIndex;
        refreshTabStyles(targetIndex);
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final float tabWidth() {
        // For example, a 412 px wide bar with 18 px padding on each side gives (412 − 36) / 4 = 94
        // px per tab, and tabCenterX(1) = 18 + 94 × 1.5 = 159.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) tabKeys.length;
    }

    public final float tabCenterX(int index) {
        return getPaddingLeft() + tabWidth() * (index + 0.5F);
    }

    public final void selectTab(String key) {
        for (int index = 0; index < tabKeys.length; index++) {
            if (!tabKeys[index].equals(key)) continue;
            // Returns early when this tab is already committed, no drag is running and the pill
            // target already sits on its centre, so repeated calls from the owner cost nothing.
            if (selectedIndex == index && !dragging && Math.abs(targetX - tabCenterX(index)) < 0.01F) return;
            targetIndex = index;
            selectedIndex = index;
            refreshTabStyles(index);
            if (!dragging && !programmaticSelect) {
                targetX = tabCenterX(index);
                // Before layout the width is 0 and the centres are meaningless, so the pill is
                // placed without animating; onSizeChanged recomputes the position once the real
                // size is known.
                if (getWidth() == 0) currentX = targetX;
                else animateToTarget();
            }
            invalidate();
            return;
        }
    }

    /**
     * Changes colours only. Children without both an icon and a label are skipped after their
     * selected state has been set.
     */
    public final void refreshTabStyles(int activeIndex) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.setSelected(index == activeIndex);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout item = (LinearLayout) child;
            if (item.getChildCount() <= 1) continue;
            boolean active = index == activeIndex;
            ImageView icon = (ImageView) item.getChildAt(0);
            icon.setImageTintList(ColorStateList.valueOf(active ? 0xFF60A5FA : 0xFF94A3B8));
            TextView text = (TextView) item.getChildAt(1);
            text.setTextColor(active ? 0xffffffff : 0xFF94A3B8);
            text.setAlpha(active ? 1.0F : 0.85F);
        }
    }

    /**
     * proximity is 1 at a tab's centre and falls linearly to 0 one tab width away. With 94 px tabs
     * and the pill 47 px from a centre, proximity is 0.5 and the icon alpha is (218 + 18.5) / 255
     * ≈ 0.93. Every child is cast to LinearLayout here.
     */
    public final void applyTabScales() {
        for (int index = 0; index < getChildCount(); index++) {
            float distance = Math.abs(currentX - tabCenterX(index));
            float proximity = Math.max(0F, 1F - distance / Math.max(1F, tabWidth()));
            LinearLayout item = (LinearLayout) getChildAt(index);
            View icon = item.getChildAt(0);
            icon.setAlpha((218F + 37F * proximity) / 255F);
            float scale = 1F + (ValueAnimator.areAnimatorsEnabled() ? Math.max(0F, Math.min(1F, pressLevel)) * 0.08F * proximity : 0F);
            icon.setScaleX(scale);
            icon.setScaleY(scale);
        }
    }

    public final void animateToTarget() {
        // When the system animation scale is off, the frame loop is cancelled and every motion
        // value is reset, so the pill jumps straight to targetX.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            removeCallbacks(springRunner);
            animating = false;
            currentX = targetX;
            momentum = offsetVelocity = velocityY = velocityX = pressLevel = offsetY = 0F;
            pillScale = 1F;
            applyTabScales();
            invalidate();
            return;
        }
        // The guard ensures that only one springRunner callback is queued, however often a
        // retarget happens during a frame.
        if (!animating) {
            animating = true;
            animStartTime = SystemClock.uptimeMillis();
            postOnAnimation(springRunner);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float press = ValueAnimator.areAnimatorsEnabled() ? Math.max(0F, Math.min(1F, pressLevel)) : 0F;
        // Despite its name, pillHalfWidth is half the drawn width, so the pill spans about 1.06
        // tab widths. With 94 px tabs and no press or scale it runs from currentX − 49.8 to
        // currentX + 49.8. Its height is 80% of the padded height.
        float pillWidth = tabWidth() * 0.53F * (1F + press * 0.04F);
        float scale = Math.max(1F, Math.min(1.04F, pillScale));
        float pillHalfWidth = pillWidth * scale;
        float pillHalfHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.40F;
        float centerY = getHeight() * 0.5F + offsetY;
        pillBackground.setBounds(
                Math.round(currentX - pillHalfWidth),
                Math.round(centerY - pillHalfHeight),
                Math.round(currentX + pillHalfWidth),
                Math.round(centerY + pillHalfHeight)
        );
        pillBackground.draw(canvas);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming every touch means the child items never see press or click events from a
        // finger, and all selection goes through onTouchEvent.
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int maskedAction = event.getActionMasked();
        if (maskedAction == MotionEvent.ACTION_DOWN) {
            dragging = true;
            moved = false;
            activePointerId = event.getPointerId(0);
            downX = event.getX();
            velocityY = velocityX = 0F;
            lastTouchX = event.getX();
            lastEventTime = event.getEventTime();
            // Stops a scrolling parent from taking over the gesture once the finger is on the bar.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setPressed(true);
            // Rounds the fractional position to the nearest tab. With 94 px tabs and the first
            // centre at 65, x = 200 gives 1.44, which rounds to tab 1.
            targetIndex = Math.round(xToIndex(event.getX()));
            animateToTarget();
            return true;
        }
        if (maskedAction == MotionEvent.ACTION_POINTER_UP) {
            // Lifting the tracked finger while another stays down cancels the drag and snaps the
            // pill back to the committed tab.
            if (event.getPointerId(event.getActionIndex()) == activePointerId) endDrag(false);
            return true;
        }
        if (maskedAction == MotionEvent.ACTION_CANCEL) {
            if (dragging) endDrag(false);
            return true;
        }
        if (maskedAction == MotionEvent.ACTION_UP) {
            if (!dragging) return false;
            int pointerIndex = event.findPointerIndex(activePointerId);
            // The finger must lift within the bar's own bounds to commit; lifting outside reverts
            // to selectedIndex just as a cancel does.
            boolean inside = pointerIndex >= 0 &&
                    event.getX(pointerIndex) >= 0F && event.getX(pointerIndex) <= getWidth() &&
                    event.getY(pointerIndex) >= 0F && event.getY(pointerIndex) <= getHeight();
            if (inside) targetIndex = Math.round(xToIndex(event.getX(pointerIndex)));
            endDrag(inside);
            // Calls the base performClick, which sends the accessibility click event, after the
            // selection has been committed.
            if (inside) super.performClick();
            return true;
        }
        if (maskedAction != MotionEvent.ACTION_MOVE) return true;

        int pointerIndex = event.findPointerIndex(activePointerId);
        if (!dragging || pointerIndex < 0) return true;
        // The pill does not follow the finger until it has moved horizontally past the system
        // touch slop, so a plain tap never drags.
        if (Math.abs(event.getX(pointerIndex) - downX) > touchSlop) moved = true;
        if (!moved) return true;
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        long time = event.getEventTime();
        float first = tabCenterX(0);
        float last = tabCenterX(tabKeys.length - 1);
        float clamped = x;
        // Rubber-band resistance when dragging past the first or last tab
        if (x < first) {
            float overflow = x - first;
            // The overflow is divided by a factor that grows with distance. With 94 px tabs the
            // scale is 20.7 px, so a finger 50 px past the first centre moves the pill only 50 /
            // (1 + 50/20.7) ≈ 14.6 px past it.
            clamped = first + overflow / (1F + Math.abs(overflow) / Math.max(1F, tabWidth() * 0.22F));
        } else if (x > last) {
            float overflow = x - last;
            clamped = last + overflow / (1F + Math.abs(overflow) / Math.max(1F, tabWidth() * 0.22F));
        }
        currentX = clamped;
        offsetY = ValueAnimator.areAnimatorsEnabled() ?
                (y - getHeight() / 2F) / (1F + Math.abs(y - getHeight() / 2F) / Math.max(1F, dp(6))) : 0F;
        if (time > lastEventTime) {
            // Converts the distance to dp per second and divides by 12000. For example, 24 px at a
            // density of 3 is 8 dp; over 16 ms that is 500 dp/s, giving 0.042 and a stretch of
            // about 1.042. The 0.08 cap is reached at 960 dp/s.
            float velocity = Math.abs(x - lastTouchX) / Math.max(1, dp(1)) * 1000F / (time - lastEventTime) / 12000F;
            stretch = 1F + Math.min(0.08F, velocity);
        }
        lastTouchX = x;
        lastEventTime = time;
        int nextIndex = Math.round(xToIndex(x));
        // Styles and a haptic tick change only when the nearest tab changes, not on every move
        // event.
        if (nextIndex != targetIndex) {
            targetIndex = nextIndex;
            refreshTabStyles(nextIndex);
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        pillBackground.setHotspot(x, y);
        applyTabScales();
        invalidate();
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Used by lift, pointer-up and cancel. A commit adopts the tab under the finger; otherwise
     * targetIndex, the styles and the pill all return to selectedIndex.
     */
    public final void endDrag(boolean commit) {
        dragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        setPressed(false);
        // Child press states are cleared as well, so no item keeps a stuck pressed ripple after
        // the gesture.
        for (int index = 0; index < getChildCount(); index++) getChildAt(index).setPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        if (commit) commitSelection(targetIndex);
        else {
            targetIndex = selectedIndex;
            targetX = tabCenterX(selectedIndex);
            refreshTabStyles(selectedIndex);
            animateToTarget();
        }
    }

    public final float xToIndex(float x) {
        // The result is clamped to 0 … 3, so positions before the first centre or past the last
        // one still map to an end tab.
        return Math.max(0F, Math.min(tabKeys.length - 1, (x - tabCenterX(0)) / Math.max(1F, tabWidth())));
    }

    public final void commitSelection(int index) {
        boolean changed = selectedIndex != index;
        targetIndex = selectedIndex = index;
        refreshTabStyles(index);
        targetX = tabCenterX(index);
        animateToTarget();
        // The click haptic fires only on a real change, but the listener below is notified even
        // when the same tab is committed again.
        if (changed) performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        programmaticSelect = true;
        // The finally block clears programmaticSelect even if the listener throws, so later
        // selectTab calls can animate again.
        try {
            listener.accept(tabKeys[index]);
        } finally {
            programmaticSelect = false;
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        targetX = tabCenterX(selectedIndex);
        // During a drag the finger still owns currentX; only the resting target is moved to the
        // new geometry.
        if (!dragging) currentX = targetX;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the queued frame callback and puts every motion value back at rest, so a
        // reattached bar starts settled on targetX with no half-finished drag.
        setPressed(false);
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        removeCallbacks(springRunner);
        dragging = animating = false;
        currentX = targetX;
        momentum = offsetVelocity = velocityY = velocityX = pressLevel = offsetY = 0F;
        pillScale = 1F;
        applyTabScales();
        super.onDetachedFromWindow();
    }

    // Damped spring acceleration towards the target position
    public static float springForce(float location, float target, float velocity) {
        // This is Hooke's law with stiffness 320 plus velocity damping. For example, 10 px from
        // the target while at rest gives an acceleration of −3200 toward it.
        return (-320F * (location - target)) - (springFactor * velocity);
    }
}
