package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function4;

import scheme.ColorContext;
import theme.VariantKey;

/** Loads the inner token's drawable, then applies the tint step (drawable, context, colour context, VariantKey). */
public final class FactoryDrawableToken implements DrawableToken {
    public final DrawableToken drawableToken;
    public final Function4 tint;

    public FactoryDrawableToken(DrawableToken drawableToken, Function4 tint) {
        this.drawableToken = drawableToken;
        this.tint = tint;
    }

    @Override
    public Drawable createDrawable(Context context, ColorContext colorContext, int variant) {
        Drawable drawable = drawableToken.createDrawable(context, colorContext, variant);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        tint.invoke(drawable, context, colorContext, new VariantKey(variant));
        return drawable;
    }
}
