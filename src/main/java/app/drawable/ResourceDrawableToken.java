/*
 * Loads a drawable resource by id through DrawableLoader and compares tokens by that id alone.
 */
package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import resources.DrawableLoader;
import scheme.ColorContext;

public final class ResourceDrawableToken implements DrawableToken {
    public final int resId;

    public ResourceDrawableToken(int resId) {
        this.resId = resId;
    }

    /**
     * The colour context and variant are unused here; colouring comes from a wrapping factory
     * token such as those in ThemeDrawables.
     */
    @Override
    public Drawable createDrawable(Context context, ColorContext colorContext, int variant) {
        return DrawableLoader.loadDrawable(context, this.resId);
    }

    @Override
    public String toString() {
        return "ResourceDrawableToken(resId=" + this.resId + ")";
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.resId);
    }

    /**
     * Two tokens with the same resId are equal and, matching hashCode, share a hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceDrawableToken)) {
            return false;
        }
        return this.resId == ((ResourceDrawableToken) obj).resId;
    }
}
