/*
 * Draws one of five stroked outline shapes, picked by type, on a 24 by 24 unit grid scaled to the
 * drawable's bounds. The paint is set once in the constructor, and the path field is reset and
 * rebuilt on each draw call. Alpha and the color filter act on that paint. The intrinsic size is
 * the square side given at construction.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class VectorIcon extends Drawable {
    /**
     * Used as both the intrinsic width and the intrinsic height.
     */
    public final int size;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int type;
    public final Path path = new Path();

    public VectorIcon(int type, int size) {
        this.type = type;
        this.size = size;
        // Opaque near-white. The stroke width is in grid units and scales with the canvas, so with
        // 48 px bounds it is drawn 3.5 px wide.
        this.paint.setColor(0xFFF8FAFC);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(1.75f);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getIntrinsicWidth() {
        return this.size;
    }

    public int getIntrinsicHeight() {
        return this.size;
    }

    public void draw(Canvas canvas) {
        // Saving and restoring to this count keeps the translate and scale below from affecting
        // anything drawn afterwards.
        int i = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds; for example, 48 by 48 bounds give a factor of 2
        // on each axis. Bounds that are not square stretch the shape.
        canvas.scale(getBounds().width() / 24.0f, getBounds().height() / 24.0f);
        // The path field is shared between draw calls, so it must be cleared before the next shape
        // is built.
        this.path.reset();
        switch (this.type) {
            case 3:
                // Type 3 is one closed outline made of lines and curves, spanning x 3 to 22.2 and
                // y 1.8 to 21.
                this.path.moveTo(6.6f, 10.8f);
                this.path.cubicTo(8.0f, 13.6f, 10.4f, 16.0f, 13.2f, 17.4f);
                this.path.lineTo(15.4f, 15.2f);
                this.path.quadTo(15.9f, 14.7f, 16.6f, 14.9f);
                this.path.quadTo(18.9f, 15.6f, 21.2f, 15.6f);
                this.path.quadTo(22.2f, 15.6f, 22.2f, 16.6f);
                this.path.lineTo(22.2f, 20.0f);
                this.path.quadTo(22.2f, 21.0f, 21.2f, 21.0f);
                this.path.quadTo(3.0f, 21.0f, 3.0f, 2.8f);
                this.path.quadTo(3.0f, 1.8f, 4.0f, 1.8f);
                this.path.lineTo(7.5f, 1.8f);
                this.path.quadTo(8.5f, 1.8f, 8.5f, 2.8f);
                this.path.quadTo(8.5f, 5.1f, 9.1f, 7.4f);
                this.path.quadTo(9.3f, 8.1f, 8.8f, 8.6f);
                this.path.close();
                break;
            case 2:
                // Type 2 is a closed diamond from x 3 to 21 and y 2 to 12, with two open chevrons
                // below it that start at y 12 and y 17.
                this.path.moveTo(3.0f, 7.0f);
                this.path.lineTo(12.0f, 2.0f);
                this.path.lineTo(21.0f, 7.0f);
                this.path.lineTo(12.0f, 12.0f);
                this.path.close();
                this.path.moveTo(3.0f, 12.0f);
                this.path.lineTo(12.0f, 17.0f);
                this.path.lineTo(21.0f, 12.0f);
                this.path.moveTo(3.0f, 17.0f);
                this.path.lineTo(12.0f, 22.0f);
                this.path.lineTo(21.0f, 17.0f);
                break;
            case 1:
                // Type 1 is a 12 by 20 rectangle with corner radius 2, plus a short stroke from x
                // 10 to 14 at y 18.
                this.path.addRoundRect(6.0f, 2.0f, 18.0f, 22.0f, 2.0f, 2.0f, Path.Direction.CW);
                this.path.moveTo(10.0f, 18.0f);
                this.path.lineTo(14.0f, 18.0f);
                break;
            case 0:
                // Type 0 is one closed outline with its peak at (12, 3) and walls down to y 21.
                // Its base has a 4-unit gap between x 10 and 14 that rises to y 15.
                this.path.moveTo(3.0f, 11.0f);
                this.path.lineTo(12.0f, 3.0f);
                this.path.lineTo(21.0f, 11.0f);
                this.path.lineTo(21.0f, 21.0f);
                this.path.lineTo(14.0f, 21.0f);
                this.path.lineTo(14.0f, 15.0f);
                this.path.lineTo(10.0f, 15.0f);
                this.path.lineTo(10.0f, 21.0f);
                this.path.lineTo(3.0f, 21.0f);
                this.path.close();
                break;
            default:
                // Any other type draws four 7 by 7 rounded squares in a 2 by 2 grid, 4 units
                // apart.
                this.path.addRoundRect(3.0f, 3.0f, 10.0f, 10.0f, 1.5f, 1.5f, Path.Direction.CW);
                this.path.addRoundRect(14.0f, 3.0f, 21.0f, 10.0f, 1.5f, 1.5f, Path.Direction.CW);
                this.path.addRoundRect(3.0f, 14.0f, 10.0f, 21.0f, 1.5f, 1.5f, Path.Direction.CW);
                this.path.addRoundRect(14.0f, 14.0f, 21.0f, 21.0f, 1.5f, 1.5f, Path.Direction.CW);
                break;
        }
        canvas.drawPath(this.path, this.paint);
        canvas.restoreToCount(i);
    }

    public void setAlpha(int n) {
        // setAlpha replaces the alpha of the paint's color, so the 0xFF alpha set in the
        // constructor no longer applies.
        this.paint.setAlpha(n);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    public int getOpacity() {
        // Only the strokes are painted and the rest stays transparent, so the drawable reports
        // TRANSLUCENT.
        return PixelFormat.TRANSLUCENT;
    }
}
