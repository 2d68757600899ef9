/*
 * Strategy for giving an OutlineHost a shaped background. attach sets color, radius, elevation and
 * inner radius, and the other calls read sizes or change the radius.
 */
package outline;

import android.content.Context;
import android.content.res.ColorStateList;

public interface ShapeDelegate {
    void attach(OutlineHost outlineHost, Context context, ColorStateList colorStateList, float radius, float elevation, float innerRadius);

    float getDiameter(OutlineHost outlineHost);

    float getMinHeight(OutlineHost outlineHost);

    void reset();

    void setRadius(OutlineHost outlineHost, float radius);
}
