package outline;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Implemented by views whose background, clipping and insets are managed by a ShapeDelegate.
 */
public interface OutlineHost {
    Drawable getBackground();

    boolean isClipping();

    boolean isRtl();

    void setBackground(Drawable drawable);

    void setInsets(int i, int i2, int i3, int i4);

    View getView();
}
