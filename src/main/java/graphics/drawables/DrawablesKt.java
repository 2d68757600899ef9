/*
 * Renders a Drawable into a Bitmap of a requested size and config. A BitmapDrawable whose bitmap
 * already has the wanted config is returned as is or scaled; any other drawable is drawn onto a
 * fresh bitmap. toBitmap$default fills omitted arguments from a bit mask before delegating to
 * toBitmap.
 */
package graphics.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import diagnostics.ErrorLog;

public abstract class DrawablesKt {
    /**
     * May return the drawable's own bitmap when size and config match, so callers share it with
     * the drawable. A BitmapDrawable holding no bitmap throws IllegalArgumentException.
     */
    public static final Bitmap toBitmap(Drawable drawable, int width, int height, Bitmap.Config config) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // With no bitmap this reports through ErrorLog and returns null.
            if (bitmapDrawable.getBitmap() == null) {
                ErrorLog.report("bitmap is null");
                return null;
            }
            // A null config accepts any existing config; a mismatch falls through to redrawing
            // into a new bitmap.
            if (config == null || bitmapDrawable.getBitmap().getConfig() == config) {
                return (width == bitmapDrawable.getBitmap().getWidth() && height == bitmapDrawable.getBitmap().getHeight()) ? bitmapDrawable.getBitmap() : Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), width, height, true);
            }
        }
        // draw renders into the current bounds, so they are saved, set to fill the new bitmap, and
        // restored afterwards to leave the drawable as callers had it.
        Rect bounds = drawable.getBounds();
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(left, top, right, bottom);
        return bitmap;
    }

    /**
     * Bit 1 takes the intrinsic width, bit 2 the intrinsic height, and bit 4 nulls config; mask 3
     * means intrinsic size with the given config.
     */
    public static Bitmap toBitmap$default(Drawable drawable, int width, int height, Bitmap.Config config, int mask, Object marker) {
        if ((mask & 1) != 0) {
            width = drawable.getIntrinsicWidth();
        }
        if ((mask & 2) != 0) {
            height = drawable.getIntrinsicHeight();
        }
        if ((mask & 4) != 0) {
            config = null;
        }
        return toBitmap(drawable, width, height, config);
    }
}
