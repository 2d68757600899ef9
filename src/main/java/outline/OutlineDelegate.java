/*
 * Implements ShapeDelegate by installing a RoundedDrawable as the host's background and keeping
 * the radius state inside that drawable. attach must run first, because every other method casts
 * the host's background back to RoundedDrawable and fails if something else has replaced it.
 * Radius changes go through the drawable, and applyRadius also recomputes the host's insets from
 * the inner and outer radius.
 */
package outline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

public class OutlineDelegate implements ShapeDelegate {
    public final RoundedDrawable getState(OutlineHost outlineHost) {
        return (RoundedDrawable) outlineHost.getBackground();
    }

    @Override // outline.ShapeDelegate
    public void attach(OutlineHost outlineHost, Context context, ColorStateList colorStateList, float radius, float elevation, float innerRadius) {
        outlineHost.setBackground(new RoundedDrawable(colorStateList, radius));
        View view = outlineHost.getView();
        // Clipping to the outline trims the view's content to the background drawable's outline.
        view.setClipToOutline(true);
        view.setElevation(elevation);
        applyRadius(outlineHost, innerRadius);
    }

    public float getInnerRadius(OutlineHost outlineHost) {
        return getState(outlineHost).getInnerRadius();
    }

    @Override // outline.ShapeDelegate
    public float getMinHeight(OutlineHost outlineHost) {
        // Twice the radius is the height at which both rounded ends meet; radius 12 gives 24.
        return getRadius(outlineHost) * 2.0f;
    }

    public float getRadius(OutlineHost outlineHost) {
        return getState(outlineHost).getRadius();
    }

    @Override // outline.ShapeDelegate
    public void reset() {
    }

    @Override // outline.ShapeDelegate
    public void setRadius(OutlineHost outlineHost, float radius) {
        // Only the drawable's radius changes here; unlike applyRadius, this does not recompute the
        // insets.
        getState(outlineHost).setRadius(radius);
    }

    @Override // outline.ShapeDelegate
    public float getDiameter(OutlineHost outlineHost) {
        return getRadius(outlineHost) * 2.0f;
    }

    public void applyRadius(OutlineHost outlineHost, float innerRadius) {
        getState(outlineHost).update(innerRadius, outlineHost.isClipping(), outlineHost.isRtl());
        updateInsets(outlineHost);
    }

    public void updateInsets(OutlineHost outlineHost) {
        if (!outlineHost.isClipping()) {
            outlineHost.setInsets(0, 0, 0, 0);
            return;
        }
        float innerRadius = getInnerRadius(outlineHost);
        float radius = getRadius(outlineHost);
        // Insets are rounded up to whole pixels, so 3.2 becomes 4, and each value is applied to
        // both sides of its axis.
        int horizontal = (int) Math.ceil(OutlineMath.getHorizontalInset(innerRadius, radius, outlineHost.isRtl()));
        int vertical = (int) Math.ceil(OutlineMath.getVerticalInset(innerRadius, radius, outlineHost.isRtl()));
        outlineHost.setInsets(horizontal, vertical, horizontal, vertical);
    }
}
