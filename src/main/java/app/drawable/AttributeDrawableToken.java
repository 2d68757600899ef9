/*
 * Produces a drawable by resolving a theme attribute against the caller's context, and compares
 * tokens by that attribute id alone.
 */
package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.launcher3.util.Themes;

import scheme.ColorContext;

public final class AttributeDrawableToken implements DrawableToken {
    public final int attrRes;

    public AttributeDrawableToken(int attrRes) {
        this.attrRes = attrRes;
    }

    /**
     * The colour context and variant are ignored, so the result depends only on the theme of the
     * given context.
     */
    @Override
    public Drawable createDrawable(Context context, ColorContext colorContext, int variant) {
        return Themes.getAttrDrawable(context, this.attrRes);
    }

    @Override
    public String toString() {
        return "AttributeDrawableToken(attr=" + this.attrRes + ")";
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.attrRes);
    }

    /**
     * Equality, like hashCode, depends only on attrRes.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttributeDrawableToken)) {
            return false;
        }
        return this.attrRes == ((AttributeDrawableToken) obj).attrRes;
    }
}
