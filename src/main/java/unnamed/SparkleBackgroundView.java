/*
 * Paints a decorative full-screen backdrop: a dark diagonal gradient with three soft radial glows,
 * rendered once per size into a half-resolution bitmap, with twinkling dots and up to two curved
 * streaks drawn over it on each frame. onSizeChanged builds the shaders, renders the bitmap and
 * seeds the particles. onDraw stretches the bitmap over the view and places each dot and streak
 * from elapsedTime. Attach and both visibility callbacks route through updateAnimation, which
 * posts or removes frameCallback and keeps animating in step. wrapWithBackground stacks the view
 * beneath a screen in one FrameLayout.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Random;

public final class SparkleBackgroundView extends View {
    /**
     * Particle i's state is spread over index i of the parallel particle arrays below, all sized
     * by this count.
     */
    private static final int PARTICLE_COUNT = 68;
    private static final int STREAK_COUNT = 2;
    /**
     * A tail is 12 segments, each covering 0.018 of the curve parameter, so a full tail trails
     * 0.216 behind the head.
     */
    private static final int STREAK_TAIL_SEGMENTS = 12;
    private static final float STREAK_SEGMENT_LENGTH = 0.018f;
    /**
     * The static background is rendered at half size and stretched back on draw; a 1080x2400 view
     * gets a 540x1200 bitmap.
     */
    private static final float RENDER_SCALE = 0.5f;
    /**
     * Particle lifetimes, in the units of elapsedTime; each particle draws its own duration from
     * this range.
     */
    private static final float PARTICLE_MIN_DURATION = 2200f;
    private static final float PARTICLE_MAX_DURATION = 5600f;

    /**
     * Set in onSizeChanged and used as both shader radius and drawn circle radius, so each glow
     * fades to fully transparent exactly at the circle's edge.
     */
    public float bigGlowRadius;
    public float rightGlowRadius;
    public float bottomGlowRadius;
    /**
     * Owned by this view: recycled before being replaced and on detach, and rebuilt by onDraw when
     * missing.
     */
    public Bitmap bitmapCache;
    public boolean sized;
    /**
     * True while frameCallback is scheduled; updateAnimation reads it so the callback is never
     * posted twice or removed when not posted.
     */
    public boolean animating;
    public long lastFrameTime;
    /**
     * Clock that particle and streak progress is measured against; reset to 0 on every size
     * change.
     */
    public float elapsedTime;
    public final Paint backgroundPaint = new Paint();
    /**
     * Filtering and dithering smooth the two-times upscale of the half-size bitmap.
     */
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaintA = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaintC = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sparklePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sparkleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final Path clipPath = new Path();
    public final Random random = new Random();
    public final float[] particleX = new float[PARTICLE_COUNT];
    public final float[] particleY = new float[PARTICLE_COUNT];
    public final float[] particleRadius = new float[PARTICLE_COUNT];
    public final float[] particleDuration = new float[PARTICLE_COUNT];
    /**
     * May be negative, which makes a particle begin partway through its life.
     */
    public final float[] particleStart = new float[PARTICLE_COUNT];
    public final float[] particleAlpha = new float[PARTICLE_COUNT];
    public final boolean[] particleHasCross = new boolean[PARTICLE_COUNT];
    public final int[] particleColor = new int[PARTICLE_COUNT];
    /**
     * Each streak is a quadratic Bezier curve from start through ctrl to end, shown over the
     * window that begins at streakFadeStart and lasts streakFadeLength.
     */
    public final boolean[] streakActive = new boolean[STREAK_COUNT];
    public final float[] streakStartX = new float[STREAK_COUNT];
    public final float[] streakStartY = new float[STREAK_COUNT];
    public final float[] streakCtrlX = new float[STREAK_COUNT];
    public final float[] streakCtrlY = new float[STREAK_COUNT];
    public final float[] streakEndX = new float[STREAK_COUNT];
    public final float[] streakEndY = new float[STREAK_COUNT];
    public final float[] streakFadeStart = new float[STREAK_COUNT];
    public final float[] streakFadeLength = new float[STREAK_COUNT];
    public float cycleLength = 700f;
    /**
     * Posted with postOnAnimation in updateAnimation and cancelled with removeCallbacks there and
     * in onDetachedFromWindow.
     */
    public final TaskRunnable3 frameCallback = new TaskRunnable3(10, this);
    public final float density;
    public final float cornerRadius;

    public SparkleBackgroundView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // Zero times density is zero, so every cornerRadius > 0 test fails: no clip path is built,
        // no clip is applied and no border is drawn.
        cornerRadius = 0f * density;
        backgroundPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A floor of one pixel keeps the border from getting thinner on low-density screens, where
        // 0.8 × density would fall below 1.
        borderPaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        borderPaint.setColor(0x16ffffff);
        sparklePaint.setStyle(Paint.Style.FILL);
        sparkleStrokePaint.setStyle(Paint.Style.STROKE);
        sparkleStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sparkleStrokePaint.setStrokeWidth(Math.max(0.75f, 0.7f * density));
        streakPaint.setStyle(Paint.Style.STROKE);
        streakPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setStyle(Paint.Style.FILL);
        // Decorative only: hidden from accessibility services and never taking clicks or focus.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Applies the fullscreen window setup, then adds this view before screen so it sits
     * underneath, with both filling the wrapper. The insets listener is set on the wrapper and is
     * given screen.
     */
    public static FrameLayout wrapWithBackground(Activity activity, ViewGroup screen) {
        SimCatUtils.applyFullscreenWindow(activity);

        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.addView(new SparkleBackgroundView(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        wrapper.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        wrapper.setOnApplyWindowInsetsListener(new ScreenInsetsListener(screen));
        return wrapper;
    }

    /**
     * Width is the spec size in every mode. Height is used only for an EXACTLY spec or
     * MATCH_PARENT layout params; otherwise it is 0 and the view draws nothing.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = 0;
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightSpec);
        } else if (height == 0
                && getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            height = MeasureSpec.getSize(heightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero-sized layout leaves all previous state, including sized, untouched.
        if (width <= 0 || height <= 0) return;

        bounds.set(0, 0, width, height);
        clipPath.reset();
        if (cornerRadius > 0f) {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius,
                    Path.Direction.CW);
        }

        // The gradient runs from the top-left to a point 35% across the bottom edge; for 1000x2000
        // it ends at (350, 2000).
        backgroundPaint.setShader(new LinearGradient(
                0f, 0f,
                width * 0.35f, height,
                new int[]{0xff07090e, 0xff0a0f1d, 0xff0d1527},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP
        ));

        // Radii scale with the shorter side but have floors: a 1000-wide view gives 780, 840 and
        // 650, while a 150-wide one gets 160, 180 and 140.
        float minDimension = Math.min(width, height);
        bigGlowRadius = Math.max(160f, minDimension * 0.78f);
        rightGlowRadius = Math.max(180f, minDimension * 0.84f);
        bottomGlowRadius = Math.max(140f, minDimension * 0.65f);

        // Shaders are centred at the origin; renderBackground translates the canvas to place each
        // glow.
        glowPaintA.setShader(new RadialGradient(
                0f, 0f, bigGlowRadius,
                new int[]{0x324f8cf6, 0x124f8cf6, 0x004f8cf6},
                new float[]{0f, 0.45f, 1f},
                Shader.TileMode.CLAMP
        ));
        glowPaintB.setShader(new RadialGradient(
                0f, 0f, rightGlowRadius,
                new int[]{0x267952e8, 0x0e7952e8, 0x007952e8},
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP
        ));
        glowPaintC.setShader(new RadialGradient(
                0f, 0f, bottomGlowRadius,
                new int[]{0x1838bdf8, 0x0638bdf8, 0x0038bdf8},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP
        ));

        renderBackground();

        // Resets the clock and reseeds every particle at a random point in its life, so the field
        // looks settled right after a resize. Streaks are switched off.
        elapsedTime = 0f;
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            initParticle(i, width, height, true);
        }
        for (int i = 0; i < STREAK_COUNT; i++) {
            streakActive[i] = false;
        }
        cycleLength = 650f;
        // sized gates all particle and streak drawing in onDraw.
        sized = true;
    }

    /**
     * Always releases the previous bitmap first. When bounds are empty it returns with bitmapCache
     * null, and onDraw then falls back to drawing the gradient directly.
     */
    public final void renderBackground() {
        if (bitmapCache != null) {
            if (!bitmapCache.isRecycled()) {
                bitmapCache.recycle();
            }
            bitmapCache = null;
        }
        if (bounds.isEmpty()) {
            return;
        }

        float width = bounds.width();
        float height = bounds.height();
        // Rounding and a floor of 1 keep the bitmap at least 1x1, even for a 1-pixel view.
        int bitmapWidth = Math.max(1, Math.round(width * RENDER_SCALE));
        int bitmapHeight = Math.max(1, Math.round(height * RENDER_SCALE));
        Bitmap bitmap = Bitmap.createBitmap(
                bitmapWidth,
                bitmapHeight,
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // The scale uses the rounded sizes, not RENDER_SCALE, so drawing in view coordinates fills
        // the bitmap exactly; a 1001-wide view gives 501 px and a scale of 501/1001.
        canvas.scale(bitmapWidth / width, bitmapHeight / height);

        canvas.drawRect(0f, 0f, width, height, backgroundPaint);

        canvas.save();
        // Glow centres sit at 14%/16%, 88%/38% and 50%/90% of width/height.
        canvas.translate(width * 0.14f, height * 0.16f);
        canvas.drawCircle(0f, 0f, bigGlowRadius, glowPaintA);
        canvas.restore();

        canvas.save();
        canvas.translate(width * 0.88f, height * 0.38f);
        canvas.drawCircle(0f, 0f, rightGlowRadius, glowPaintB);
        canvas.restore();

        canvas.save();
        canvas.translate(width * 0.5f, height * 0.90f);
        canvas.drawCircle(0f, 0f, bottomGlowRadius, glowPaintC);
        canvas.restore();

        bitmapCache = bitmap;
    }

    @Override
    public final void onDetachedFromWindow() {
        animating = false;
        removeCallbacks(frameCallback);
        if (bitmapCache != null) {
            if (!bitmapCache.isRecycled()) {
                bitmapCache.recycle();
            }
            bitmapCache = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * With randomStart, start is set up to one duration before time 0, so at elapsedTime 0 a
     * particle with duration 4000 and start -1500 is already at progress 0.375. Otherwise it
     * starts now, at zero brightness.
     */
    public final void initParticle(int i, float width, float height, boolean randomStart) {
        float duration = randomInRange(PARTICLE_MIN_DURATION, PARTICLE_MAX_DURATION);
        particleX[i] = randomInRange(0f, width);
        particleY[i] = randomInRange(0f, height);
        particleRadius[i] = randomInRange(0.65f, 1.65f) * density;
        particleDuration[i] = duration;
        particleStart[i] = randomStart ? -randomInRange(0f, duration) : elapsedTime;
        particleAlpha[i] = randomInRange(0.32f, 0.96f);
        particleHasCross[i] = random.nextFloat() < 0.16f;
        // Indices 0, 5, 10 and so on get the paler colour, one particle in five.
        particleColor[i] = i % 5 == 0 ? 0xffe2eeff : 0xffb5d0ff;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first non-zero size.
        if (bounds.isEmpty()) {
            return;
        }

        int saveCount = -1;
        if (cornerRadius > 0f) {
            saveCount = canvas.save();
            canvas.clipPath(clipPath);
        }

        // Recreates the bitmap after onDetachedFromWindow recycled it.
        if (bitmapCache == null || bitmapCache.isRecycled()) {
            renderBackground();
        }
        if (bitmapCache != null && !bitmapCache.isRecycled()) {
            canvas.drawBitmap(bitmapCache, null, bounds, bitmapPaint);
        } else {
            canvas.drawRect(bounds, backgroundPaint);
        }

        // Read on every frame. With animator effects turned off, dots show at a fixed 0.65
        // envelope and streaks are skipped.
        boolean animationsEnabled = ValueAnimator.areAnimatorsEnabled();
        if (sized) {
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                // Progress is clamped: before start or after the end it is 0 or 1, which gives
                // envelope 0 and skips the dot.
                float progress = Math.max(0f, Math.min(1f, (elapsedTime - particleStart[i]) / particleDuration[i]));
                float envelope;
                if (animationsEnabled) {
                    // 4p(1-p) rises to 1 at p = 0.5 and falls back to 0. Squaring sharpens the
                    // pulse, so p = 0.25 gives 0.75 and an envelope of 0.5625.
                    float pulse = (1f - progress) * (4f * progress);
                    envelope = pulse * pulse;
                } else {
                    envelope = 0.65f;
                }
                float alpha = envelope * particleAlpha[i];
                if (alpha <= 0.01f) {
                    continue;
                }

                float x = particleX[i];
                float y = particleY[i];
                int rgb = particleColor[i] & 0x00ffffff;
                // alpha becomes the top byte of the colour, and particleColor's own alpha is
                // masked off.
                int fillAlpha = Math.min(255, Math.round(255f * alpha));
                if (particleHasCross[i]) {
                    // Soft halo plus a small cross flare
                    sparklePaint.setColor((Math.min(255, Math.round(56f * alpha)) << 24) | rgb);
                    canvas.drawCircle(x, y, 5f * density, sparklePaint);
                    sparkleStrokePaint.setColor((Math.min(255, Math.round(125f * alpha)) << 24) | rgb);
                    // Cross arms grow from 1.5 to 3.8 density units as the envelope goes from 0 to
                    // 1.
                    float length = (1.5f + envelope * 2.3f) * density;
                    canvas.drawLine(x - length, y, x + length, y, sparkleStrokePaint);
                    canvas.drawLine(x, y - length, x, y + length, sparkleStrokePaint);
                }

                sparklePaint.setColor((fillAlpha << 24) | rgb);
                // Dot radius swells from 0.78 to 1.02 of particleRadius with the envelope.
                canvas.drawCircle(x, y, particleRadius[i] * (0.78f + 0.24f * envelope), sparklePaint);
            }

            // Without animations the method returns here, so it repeats the clip-restore and
            // border step that otherwise runs at the end.
            if (!animationsEnabled) {
                if (saveCount != -1) {
                    canvas.restoreToCount(saveCount);
                    float inset = borderPaint.getStrokeWidth() * 0.5f;
                    canvas.drawRoundRect(
                            bounds.left + inset,
                            bounds.top + inset,
                            bounds.right - inset,
                            bounds.bottom - inset,
                            Math.max(0f, cornerRadius - inset),
                            Math.max(0f, cornerRadius - inset),
                            borderPaint
                    );
                }
                return;
            }

            for (int streak = 0; streak < STREAK_COUNT; streak++) {
                if (!streakActive[streak]) {
                    continue;
                }

                float progress = Math.max(0f, Math.min(1f,
                        (elapsedTime - streakFadeStart[streak]) / streakFadeLength[streak]));
                // The head fades in over the first sixth of the window and out over the last
                // fifth: progress 0.1 gives 0.6 × 1, and progress 0.9 gives 1 × 0.5.
                float headAlpha = Math.min(1f, progress * 6f);
                float tailAlpha = Math.min(1f, (1f - progress) * 5f);
                float alpha = headAlpha * tailAlpha;
                if (alpha <= 0.01f) {
                    continue;
                }

                // Fading tail along the quadratic Bezier path, oldest segment first
                for (int i = STREAK_TAIL_SEGMENTS; i >= 1; i--) {
                    float segmentIndex = i - 1;
                    // Segment k ends k segment lengths behind the head. At progress 0.1, k = 5
                    // ends at 0.01 and its start is clamped to 0, while k = 6 ends below 0 and is
                    // skipped.
                    float segmentEnd = progress - segmentIndex * STREAK_SEGMENT_LENGTH;
                    float segmentStart = segmentEnd - STREAK_SEGMENT_LENGTH;
                    if (segmentEnd <= 0f) {
                        continue;
                    }
                    segmentStart = Math.max(0f, segmentStart);
                    float inverseStart = 1f - segmentStart;
                    float inverseEnd = 1f - segmentEnd;
                    // Quadratic Bezier point B(t) = (1-t)²·start + 2(1-t)t·ctrl + t²·end,
                    // evaluated at both ends of the segment.
                    float startX = inverseStart * inverseStart * streakStartX[streak]
                            + 2f * inverseStart * segmentStart * streakCtrlX[streak]
                            + segmentStart * segmentStart * streakEndX[streak];
                    float startY = inverseStart * inverseStart * streakStartY[streak]
                            + 2f * inverseStart * segmentStart * streakCtrlY[streak]
                            + segmentStart * segmentStart * streakEndY[streak];
                    float endX = inverseEnd * inverseEnd * streakStartX[streak]
                            + 2f * inverseEnd * segmentEnd * streakCtrlX[streak]
                            + segmentEnd * segmentEnd * streakEndX[streak];
                    float endY = inverseEnd * inverseEnd * streakStartY[streak]
                            + 2f * inverseEnd * segmentEnd * streakCtrlY[streak]
                            + segmentEnd * segmentEnd * streakEndY[streak];
                    // fade runs from 1 for the newest segment to 1/12 for the oldest. Opacity uses
                    // fade squared, and width goes from 0.55 to 1.7 density units.
                    float fade = 1f - segmentIndex / STREAK_TAIL_SEGMENTS;
                    streakPaint.setColor(
                            (Math.min(255, Math.round(200f * alpha * fade * fade)) << 24) | 0x00b5d0ff
                    );
                    streakPaint.setStrokeWidth((0.55f + fade * 1.15f) * density);
                    canvas.drawLine(startX, startY, endX, endY, streakPaint);
                }

                // The head sits on the same curve at progress and is drawn as a faint 5.2-unit
                // glow under a bright 1.55-unit core.
                float inverse = 1f - progress;
                float headX = inverse * inverse * streakStartX[streak]
                        + 2f * inverse * progress * streakCtrlX[streak]
                        + progress * progress * streakEndX[streak];
                float headY = inverse * inverse * streakStartY[streak]
                        + 2f * inverse * progress * streakCtrlY[streak]
                        + progress * progress * streakEndY[streak];
                highlightPaint.setColor((Math.min(255, Math.round(90f * alpha)) << 24) | 0x0093c5fd);
                canvas.drawCircle(headX, headY, 5.2f * density, highlightPaint);
                highlightPaint.setColor((Math.min(255, Math.round(245f * alpha)) << 24) | 0x00f0f8ff);
                canvas.drawCircle(headX, headY, 1.55f * density, highlightPaint);
            }
        }

        // The border is stroked after the clip is restored, inset by half its width so the whole
        // stroke lies inside bounds.
        if (saveCount != -1) {
            canvas.restoreToCount(saveCount);
            float inset = borderPaint.getStrokeWidth() * 0.5f;
            canvas.drawRoundRect(
                    bounds.left + inset,
                    bounds.top + inset,
                    bounds.right - inset,
                    bounds.bottom - inset,
                    Math.max(0f, cornerRadius - inset),
                    Math.max(0f, cornerRadius - inset),
                    borderPaint
            );
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    /**
     * Animates only when attached, window visible, every ancestor shown and animator effects
     * enabled. Starting resets lastFrameTime to 0 and posts one frame, and stopping removes it.
     * The animating check means repeated calls have no effect.
     */
    public final void updateAnimation() {
        boolean shouldAnimate = isAttachedToWindow()
                && getWindowVisibility() == View.VISIBLE
                && isShown()
                && ValueAnimator.areAnimatorsEnabled();
        if (shouldAnimate && !animating) {
            animating = true;
            lastFrameTime = 0L;
            postOnAnimation(frameCallback);
        } else if (!shouldAnimate && animating) {
            animating = false;
            removeCallbacks(frameCallback);
        }
    }

    /**
     * Uniform in [min, max) because nextFloat returns values in [0, 1).
     */
    public final float randomInRange(float min, float max) {
        return min + (max - min) * random.nextFloat();
    }
}
