/*
 * Sets an icon resource on an ImageView and colours it. In THEME_BY_LAYER_ID mode with tint on, a
 * LayerDrawable is tinted per layer, and each layer takes one of four theme colours chosen by its
 * layer id. Otherwise the resource is set directly with an optional single colour filter.
 * applyIconTint$default fills in the default tint mode before delegating.
 */
package deeplink;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.android.launcher3.R;

import res.DrawableLoader;

import color.Colors;

public abstract class IconTint {
    /**
     * When tint is false, the plain path at the end is always taken, whatever tintMode is.
     */
    public static void applyIconTint(ImageView imageView, int resId, boolean tint, TintMode tintMode) {
        imageView.getClass();
        tintMode.getClass();

        if (tint && tintMode == TintMode.THEME_BY_LAYER_ID) {
            Resources resources = imageView.getResources();
            Drawable drawable = DrawableLoader.load(resources, resId, null);

            drawable.getClass();
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                // mutate gives this drawable its own state, so tinting its layers does not change
                // other drawables loaded from the same resource.
                layerDrawable.mutate();

                int primary = Colors.qsbIconTintPrimary.resolve(imageView.getContext());
                int secondary = Colors.qsbIconTintSecondary.resolve(imageView.getContext());
                int tertiary = Colors.qsbIconTintTertiary.resolve(imageView.getContext());
                int quaternary = Colors.qsbIconTintQuaternary.resolve(imageView.getContext());

                int count = layerDrawable.getNumberOfLayers();
                for (int index = 0; index < count; index++) {
                    int layerId = layerDrawable.getId(index);
                    int color = 0;

                    if (layerId == R.id.qsbIconTintPrimary) {
                        color = primary;
                    } else if (layerId == R.id.qsbIconTintSecondary) {
                        color = secondary;
                    } else if (layerId == R.id.qsbIconTintTertiary) {
                        color = tertiary;
                    } else if (layerId == R.id.qsbIconTintQuaternary) {
                        color = quaternary;
                    }

                    // A colour of 0 means no id matched, so layers with other ids keep their own
                    // colours. So does any layer whose theme colour resolves to 0.
                    if (color != 0) {
                        layerDrawable.getDrawable(index).setTint(color);
                    }
                }
            }

            // A drawable that is not a LayerDrawable is shown untinted.
            imageView.setImageDrawable(drawable);
            return;
        }

        imageView.setImageResource(resId);
        if (tint) {
            imageView.setColorFilter(Colors.qsbIconTint.resolve(imageView.getContext()));
        }
    }

    public static void applyIconTint$default(ImageView imageView, int resId, boolean tint, TintMode tintMode, int defaultsMask, Object ignored) {
        // Bit 4 marks tintMode as omitted. Other mask bits and the last argument are not read.
        if ((defaultsMask & 4) != 0) {
            tintMode = TintMode.THEME_BY_LAYER_ID;
        }

        applyIconTint(imageView, resId, tint, tintMode);
    }
}
