/*
 * Gives OutlineDelegate a host's background, clip and layout direction flags, inset setter and
 * view without tying it to a concrete view type.
 */
package outline;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface OutlineHost {
    Drawable getBackground();

    boolean isClipping();

    boolean isRtl();

    void setBackground(Drawable drawable);

    void setInsets(int left, int top, int right, int bottom);

    View getView();
}
