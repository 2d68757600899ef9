package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function3;

import scheme.ColorContext;
import theme.VariantKey;

/** Builds the whole drawable in a function of (context, colour context, VariantKey). */
public final class DrawableSupplier implements DrawableToken {
    public final Function3 factory;

    public DrawableSupplier(Function3 factory) {
        this.factory = factory;
    }

    @Override
    public Drawable createDrawable(Context context, ColorContext colorContext, int variant) {
        return (Drawable) factory.invoke(context, colorContext, new VariantKey(variant));
    }
}
