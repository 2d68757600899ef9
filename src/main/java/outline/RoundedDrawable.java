/*
 * Draws a filled rounded rectangle whose colour follows the drawable state, with an outline of the
 * same shape. updateBounds recomputes both the float rectangle used by draw and the integer one
 * used by getOutline whenever the bounds, the radius or the inset settings change, so the two stay
 * in step. Until update is called, no inset is taken.
 */
package outline;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded-rectangle background in a state colour, with an outline that clips its view. The
 * inner radius is the shadow room kept by update(); the bounds shrink by it on each side.
 */
public class RoundedDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsF = new RectF();
    private final Rect boundsI = new Rect();
    /**
     * Never null after construction: a null argument is replaced by a fixed list built from 0, so
     * state lookups need no null checks.
     */
    private final ColorStateList color;
    private float radius;
    private float innerRadius;
    private boolean insetForPadding;
    private boolean insetForRadius;

    public RoundedDrawable(ColorStateList color, float radius) {
        this.color = color == null ? ColorStateList.valueOf(0) : color;
        this.radius = radius;
        paint.setColor(this.color.getColorForState(getState(), this.color.getDefaultColor()));
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        // Skipping an equal radius avoids recomputing the bounds and redrawing for nothing.
        if (radius == this.radius) return;
        this.radius = radius;
        updateBounds(getBounds());
        invalidateSelf();
    }

    public float getInnerRadius() {
        return innerRadius;
    }

    public void update(float innerRadius, boolean insetForPadding, boolean insetForRadius) {
        this.innerRadius = innerRadius;
        this.insetForPadding = insetForPadding;
        this.insetForRadius = insetForRadius;
        updateBounds(getBounds());
        invalidateSelf();
    }

    private void updateBounds(Rect bounds) {
        boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        if (insetForPadding) {
            // Example: innerRadius 4, radius 10 and insetForRadius true give h = 4 + 0.293*10 ≈
            // 6.93 and v = 6 + 2.93 ≈ 8.93. Bounds 0,0,100,50 then become about
            // 6.93,8.93,93.07,41.07.
            float h = OutlineMath.getHorizontalInset(innerRadius, radius, insetForRadius);
            float v = OutlineMath.getVerticalInset(innerRadius, radius, insetForRadius);
            boundsF.inset(h, v);
        }
        // The casts truncate, so the example above gives an outline rectangle of 6,8,93,41.
        boundsI.set((int) boundsF.left, (int) boundsF.top, (int) boundsF.right, (int) boundsF.bottom);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, radius, radius, paint);
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(boundsI, radius);
    }

    @Override
    public boolean isStateful() {
        return color.isStateful() || super.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int c = color.getColorForState(state, color.getDefaultColor());
        // Returning false when the colour is unchanged tells the framework that no redraw is
        // needed.
        if (c == paint.getColor()) return false;
        paint.setColor(c);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
