// Stand-in for Launcher3's com.android.launcher3.views.ScrimView (outside code, not served): a
// view that fills itself with its background colour and asks the system UI for light or dark bars.
package com.android.launcher3.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.android.launcher3.util.SystemUiController;

public class ScrimView extends View {
    protected int mBackgroundColor;
    private SystemUiController mController;

    public ScrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        updateSysUiColors();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Color.alpha(mBackgroundColor) > 0) {
            canvas.drawColor(mBackgroundColor);
        }
    }

    /** A scrim is dark when its colour is dark. */
    public boolean isScrimDark() {
        return Color.luminance(mBackgroundColor) < 0.5f;
    }

    public void updateSysUiColors() {
        boolean opaque = getVisibility() == VISIBLE && getAlpha() > 0.9f && Color.alpha(mBackgroundColor) > 0.9f * 255;
        if (opaque) {
            getSystemUiController().updateUiState(1, !isScrimDark());
        } else {
            getSystemUiController().updateUiState(1, 0);
        }
    }

    public SystemUiController getSystemUiController() {
        if (mController == null) {
            Context c = getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            mController = new SystemUiController(c instanceof Activity ? ((Activity) c).getWindow() : null);
        }
        return mController;
    }
}
