package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import color.ColorToken;
import scheme.ColorContext;
import theme.Log2;

public abstract class DrawableTokens {
    /**
     * tint is called with the drawable, context, colour context and Log2, and returns Unit.
     */
    public static final FactoryDrawableToken createToken(DrawableToken drawableToken, Function4 tint) {
        return new FactoryDrawableToken(drawableToken, tint);
    }

    /**
     * Tints the whole drawable with setTint, resolving tc for the Log2 variant.
     */
    public static final FactoryDrawableToken createDrawableToken(DrawableToken drawableToken, ColorToken tc) {
        return createToken(drawableToken,
                (fd, context, colorContext, log2) -> applyTint(tc, (Drawable) fd, (Context) context,
                        (ColorContext) colorContext, (Log2) log2));
    }

    public static Unit applyTint(ColorToken colorToken, Drawable fd, Context context, ColorContext colorContext, Log2 log2) {
        fd.setTint(colorToken.resolveColor(context, colorContext, log2.getVariant()));
        return Unit.INSTANCE;
    }

    /**
     * Sets the fill colour instead of a tint. The loaded drawable must be a GradientDrawable, or
     * the cast throws ClassCastException.
     */
    public static final FactoryDrawableToken createGradientToken(DrawableToken drawableToken, ColorToken tc) {
        return createToken(drawableToken,
                (fd, context, colorContext, log2) -> applyGradientColor(tc, (GradientDrawable) fd, (Context) context,
                        (ColorContext) colorContext, (Log2) log2));
    }

    public static Unit applyGradientColor(ColorToken colorToken, GradientDrawable fd, Context context, ColorContext colorContext, Log2 log2) {
        fd.setColor(colorToken.resolveColor(context, colorContext, log2.getVariant()));
        return Unit.INSTANCE;
    }
}
