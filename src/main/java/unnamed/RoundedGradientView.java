/*
 * A view that cannot be clicked fills its bounds with a diagonal three-colour gradient, rebuilt on
 * every size change. onSizeChanged prepares the rectangle and shader, and onDraw only reads them,
 * drawing nothing until a non-empty size has been set. With a positive corner radius it draws a
 * rounded fill and an outline inset by half the stroke width; otherwise it draws a plain
 * rectangle.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class RoundedGradientView extends View {
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final RectF bounds = new RectF();
    public final float cornerRadius;

    public RoundedGradientView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Density times zero is 0 on any screen, so onDraw takes the plain-rectangle branch.
        this.cornerRadius = density * 0.0f;
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // Kept at least one pixel wide, so density 1 gives 1 and density 3 gives 2.4.
        this.strokePaint.setStrokeWidth(Math.max(1.0f, density * 0.8f));
        this.strokePaint.setColor(385875967);
        // Value 2 hides the view from accessibility services.
        setImportantForAccessibility(2);
        setClickable(false);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width always takes the offered size; height takes the offered size only in EXACTLY mode
        // and is 0 otherwise.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getMode(heightMeasureSpec) == 1073741824 ? View.MeasureSpec.getSize(heightMeasureSpec) : 0);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            this.bounds.set(0.0f, 0.0f, width, height);
            // The gradient runs from the top-left corner to a point at 35% of the width on the
            // bottom edge, so 200 by 100 ends at (70, 100). It has stops at 0, 0.55 and 1, and
            // colours past the ends are clamped.
            this.fillPaint.setShader(new LinearGradient(0.0f, 0.0f, width * 0.35f, height, new int[]{-16052455, -15854556, -15656660}, new float[]{0.0f, 0.55f, 1.0f}, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = this.bounds;
        if (rectF.isEmpty()) {
            return;
        }
        float radius = this.cornerRadius;
        Paint paint = this.fillPaint;
        if (radius <= 0.0f) {
            canvas.drawRect(rectF, paint);
            return;
        }
        canvas.drawRoundRect(rectF, radius, radius, paint);
        Paint paint2 = this.strokePaint;
        float strokeWidth = paint2.getStrokeWidth() * 0.5f;
        canvas.drawRoundRect(rectF.left + strokeWidth, rectF.top + strokeWidth, rectF.right - strokeWidth, rectF.bottom - strokeWidth, Math.max(0.0f, radius - strokeWidth), Math.max(0.0f, radius - strokeWidth), paint2);
    }
}
