// Stand-in for Launcher3's ClippedImageView (outside code, not served): a plain ImageView here.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClippedImageView extends ImageView {
    public ClippedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
