/*
 * Draws one of a fixed set of stroked line icons picked at construction. Each draw() centers a
 * square as large as the smaller side of the bounds, scales the canvas so 24 units span that
 * square, and rebuilds the shared path for the icon type. It then strokes the path with the single
 * paint, which holds the color, the alpha and any color filter. The path and the scratch rect are
 * reused and reset on each call rather than allocated per frame.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stroked vector icon laid out on a 24x24 grid, scaled to fit the bounds and drawn in a single color.
 */
public final class IconDrawable extends Drawable {
    public final IconName type;
    /**
     * Reported as both intrinsic width and intrinsic height, so the drawable prefers a square.
     */
    public final int size;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds no geometry between calls; draw() empties it and refills it for the current type.
     */
    public final Path path = new Path();
    /**
     * Scratch rectangle, used only by the REFRESH arc.
     */
    public final RectF bounds = new RectF();

    public IconDrawable(IconName type, int size, int color) {
        this.type = type;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in 24-unit grid space, so it scales with the icon: at 48 px the factor is 2 and
        // lines come out 3.8 px wide.
        paint.setStrokeWidth(1.9f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    @Override
    public void draw(Canvas canvas) {
        // The save count lets the translate and scale below be undone exactly after the path is
        // drawn, leaving the caller's canvas unchanged.
        int save = canvas.save();
        float w = getBounds().width();
        float h = getBounds().height();
        // For bounds of 100x60, s is 60, so the square is offset 20 px to the right and 0 px down,
        // which centers it.
        float s = Math.min(w, h);
        canvas.translate(getBounds().left + (w - s) * 0.5f, getBounds().top + (h - s) * 0.5f);
        // Maps grid units to pixels: s = 60 gives k = 2.5, so grid point (24, 24) lands at the
        // square's far corner.
        float k = s / 24f;
        canvas.scale(k, k);
        // Without this reset, shapes from earlier draws would pile up in the shared path.
        path.reset();

        // A null type throws from the switch; a constant with no case leaves the path empty, so
        // nothing is drawn.
        switch (type) {
            case ROUTER:
                path.addRoundRect(3.5f, 13f, 20.5f, 20f, 2f, 2f, Path.Direction.CW);
                path.moveTo(7.5f, 13f); path.lineTo(7.5f, 6.5f);
                path.moveTo(16.5f, 13f); path.lineTo(16.5f, 5f);
                // These half-unit segments with round caps render as dots, not lines.
                path.moveTo(7.5f, 16.5f); path.lineTo(8f, 16.5f);
                path.moveTo(12f, 16.5f); path.lineTo(12.5f, 16.5f);
                path.moveTo(16.5f, 16.5f); path.lineTo(17f, 16.5f);
                break;
            case CALENDAR:
                path.addRoundRect(3.5f, 5f, 20.5f, 20f, 2f, 2f, Path.Direction.CW);
                path.moveTo(3.5f, 9.5f); path.lineTo(20.5f, 9.5f);
                path.moveTo(8f, 3f); path.lineTo(8f, 6.5f);
                path.moveTo(16f, 3f); path.lineTo(16f, 6.5f);
                break;
            case BLUETOOTH:
                path.moveTo(12f, 3f); path.lineTo(12f, 21f); path.lineTo(17.5f, 16f);
                path.lineTo(6.5f, 8f);
                path.moveTo(6.5f, 16f); path.lineTo(17.5f, 8f); path.lineTo(12f, 3f);
                break;
            case GALLERY:
                path.addRoundRect(3.5f, 4.5f, 20.5f, 19.5f, 2f, 2f, Path.Direction.CW);
                path.moveTo(4.5f, 16.5f); path.lineTo(9.5f, 11.5f); path.lineTo(13.5f, 15.5f);
                path.lineTo(16.5f, 12.5f); path.lineTo(20f, 16.5f);
                break;
            case QR_SCAN:
                path.moveTo(4f, 8.5f); path.lineTo(4f, 4f); path.lineTo(8.5f, 4f);
                path.moveTo(15.5f, 4f); path.lineTo(20f, 4f); path.lineTo(20f, 8.5f);
                path.moveTo(4f, 15.5f); path.lineTo(4f, 20f); path.lineTo(8.5f, 20f);
                path.moveTo(15.5f, 20f); path.lineTo(20f, 20f); path.lineTo(20f, 15.5f);
                path.moveTo(7f, 12f); path.lineTo(17f, 12f);
                break;
            case TRASH:
                path.moveTo(4f, 7f); path.lineTo(20f, 7f);
                path.moveTo(9f, 7f); path.lineTo(10f, 4.5f); path.lineTo(14f, 4.5f); path.lineTo(15f, 7f);
                path.moveTo(6.5f, 7f); path.lineTo(7.5f, 19.5f); path.lineTo(16.5f, 19.5f); path.lineTo(17.5f, 7f);
                break;
            case EXTERNAL:
                path.moveTo(14f, 5f); path.lineTo(19f, 5f); path.lineTo(19f, 10f);
                path.moveTo(19f, 5f); path.lineTo(11f, 13f);
                path.moveTo(15f, 13f); path.lineTo(15f, 18f);
                path.quadTo(15f, 19f, 14f, 19f);
                path.lineTo(6f, 19f);
                path.quadTo(5f, 19f, 5f, 18f);
                path.lineTo(5f, 10f);
                path.quadTo(5f, 9f, 6f, 9f);
                path.lineTo(11f, 9f);
                break;
            case CHECK:
                path.moveTo(5f, 12.5f); path.lineTo(10f, 17.5f); path.lineTo(19f, 7f);
                break;
            case CLOSE:
                path.moveTo(6f, 6f); path.lineTo(18f, 18f);
                path.moveTo(18f, 6f); path.lineTo(6f, 18f);
                break;
            case MINUS:
                path.moveTo(5.5f, 12f); path.lineTo(18.5f, 12f);
                break;
            case PLUS:
                path.moveTo(12f, 5.5f); path.lineTo(12f, 18.5f);
                path.moveTo(5.5f, 12f); path.lineTo(18.5f, 12f);
                break;
            case MORE:
                path.addRoundRect(3f, 3f, 10f, 10f, 1.5f, 1.5f, Path.Direction.CW);
                path.addRoundRect(14f, 3f, 21f, 10f, 1.5f, 1.5f, Path.Direction.CW);
                path.addRoundRect(3f, 14f, 10f, 21f, 1.5f, 1.5f, Path.Direction.CW);
                path.addRoundRect(14f, 14f, 21f, 21f, 1.5f, 1.5f, Path.Direction.CW);
                break;
            case PHONE:
                path.moveTo(6.6f, 10.8f);
                path.cubicTo(8f, 13.6f, 10.4f, 16f, 13.2f, 17.4f);
                path.lineTo(15.4f, 15.2f);
                path.quadTo(15.9f, 14.7f, 16.6f, 14.9f);
                path.quadTo(18.9f, 15.6f, 21.2f, 15.6f);
                path.quadTo(22.2f, 15.6f, 22.2f, 16.6f);
                path.lineTo(22.2f, 20f);
                path.quadTo(22.2f, 21f, 21.2f, 21f);
                // The control point at (3, 21) bends this stretch into the handset's long curved
                // back, from the bottom right corner up to the top left.
                path.quadTo(3f, 21f, 3f, 2.8f);
                path.quadTo(3f, 1.8f, 4f, 1.8f);
                path.lineTo(7.5f, 1.8f);
                path.quadTo(8.5f, 1.8f, 8.5f, 2.8f);
                path.quadTo(8.5f, 5.1f, 9.1f, 7.4f);
                path.quadTo(9.3f, 8.1f, 8.8f, 8.6f);
                // Closes the outline back to the start at (6.6, 10.8).
                path.close();
                break;
            case CARDS:
                // Only the top diamond is closed; the two open chevrons below it read as stacked
                // layers.
                path.moveTo(3f, 7f); path.lineTo(12f, 2f); path.lineTo(21f, 7f); path.lineTo(12f, 12f); path.close();
                path.moveTo(3f, 12f); path.lineTo(12f, 17f); path.lineTo(21f, 12f);
                path.moveTo(3f, 17f); path.lineTo(12f, 22f); path.lineTo(21f, 17f);
                break;
            case DEVICE:
                path.addRoundRect(6f, 2f, 18f, 22f, 2f, 2f, Path.Direction.CW);
                path.moveTo(10f, 18f); path.lineTo(14f, 18f);
                break;
            case HOME:
                path.moveTo(3f, 11f); path.lineTo(12f, 3f); path.lineTo(21f, 11f);
                path.lineTo(21f, 21f); path.lineTo(14f, 21f); path.lineTo(14f, 15f);
                path.lineTo(10f, 15f); path.lineTo(10f, 21f); path.lineTo(3f, 21f); path.close();
                break;
            case REFRESH:
                bounds.set(4.5f, 4.5f, 19.5f, 19.5f);
                // Angles run clockwise from the positive x axis with y pointing down. The 300°
                // sweep starting at 25° ends at -35°, which is (12 + 7.5·cos35°, 12 − 7.5·sin35°)
                // ≈ (18.14, 7.70). That is the arrowhead's corner, so the arrow sits on the arc's
                // open end.
                path.addArc(bounds, 25f, 300f);
                path.moveTo(18.89f, 3.46f); path.lineTo(18.14f, 7.7f); path.lineTo(13.91f, 6.95f);
                break;
            case BACK:
                path.moveTo(19f, 12f); path.lineTo(5f, 12f);
                path.moveTo(11.5f, 5.5f); path.lineTo(5f, 12f); path.lineTo(11.5f, 18.5f);
                break;
        }
        // One call strokes every subpath, so all icons share one color and one line width.
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }

    /**
     * The paint's alpha replaces the alpha part of the color given at construction.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Always reported as translucent, since the stroke leaves most pixels uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
