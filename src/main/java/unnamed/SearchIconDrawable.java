/*
 * Draws a magnifier-style icon from fixed coordinates in a 24-by-24 unit space, scaled to whatever
 * bounds it is given. Each draw strokes the same shape twice: first with a wider solid outline
 * paint, then with a narrower gradient paint, so the outline shows as a border. It ends with thin
 * highlight strokes. Alpha and color filter changes go to all three paints alike.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class SearchIconDrawable extends Drawable {
    /**
     * Returned as both intrinsic width and height, so the icon's natural shape is always square.
     */
    public final int size;
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SearchIconDrawable(int size) {
        this.size = size;
        // The gradient is defined once in the 24-unit space, from bottom-left to top-right, and is
        // scaled along with the canvas, so it spans the icon at any bounds size.
        gradientPaint.setShader(new LinearGradient(0f, 24f, 24f, 0f,
                new int[]{0xFFD97706, 0xFFF59E0B, 0xFFFCD34D, 0xFFFEF08A},
                new float[]{0f, 0.35f, 0.72f, 1f},
                Shader.TileMode.CLAMP));
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);
        gradientPaint.setStrokeJoin(Paint.Join.ROUND);

        outlinePaint.setColor(0xFF92400E);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);

        tintPaint.setColor(0xB0FEF9C3);
        tintPaint.setStyle(Paint.Style.STROKE);
        tintPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        // The scale factors map the 24-unit space onto the bounds. For example, 48-by-48 bounds
        // give 2, making the 3.6 and 2.6 unit strokes 7.2 and 5.2 pixels wide.
        float sx = getBounds().width() / 24f;
        float sy = getBounds().height() / 24f;
        // Empty or inverted bounds draw nothing.
        if (sx <= 0f || sy <= 0f) return;
        // Saving before the translate and scale, and restoring to this count at the end, keeps the
        // transform from leaking into the caller's canvas.
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(sx, sy);
        // The outline stroke is one unit wider than the gradient stroke, so half a unit of outline
        // stays visible on each side once the gradient is drawn over it.
        outlinePaint.setStrokeWidth(3.6f);
        drawMagnifier(canvas, outlinePaint);
        gradientPaint.setStrokeWidth(2.6f);
        drawMagnifier(canvas, gradientPaint);

        // The highlight line and arc are drawn last so they sit on top of the gradient. The arc
        // sweeps 130 degrees from -135, along the upper part of the lens.
        tintPaint.setStrokeWidth(0.75f);
        canvas.drawLine(12.8f, 10.4f, 5.7f, 17.5f, tintPaint);
        canvas.drawArc(new RectF(12.8f, 4.1f, 19.6f, 10.9f), -135f, 130f, false, tintPaint);
        canvas.restoreToCount(save);
    }

    /**
     * Static so both passes share exactly the same geometry: lens circle, long handle line and two
     * short cross strokes. Only the paint changes the look.
     */
    public static void drawMagnifier(Canvas canvas, Paint paint) {
        canvas.drawCircle(16.2f, 7.6f, 3.6f, paint);
        canvas.drawLine(13.5f, 10.3f, 5.2f, 18.6f, paint);
        canvas.drawLine(6.8f, 17f, 9.2f, 19.4f, paint);
        canvas.drawLine(9.5f, 14.3f, 11.4f, 16.2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        gradientPaint.setAlpha(alpha);
        outlinePaint.setAlpha(alpha);
        tintPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        gradientPaint.setColorFilter(colorFilter);
        outlinePaint.setColorFilter(colorFilter);
        tintPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the edges are anti-aliased and the tint colour is
        // semi-transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
