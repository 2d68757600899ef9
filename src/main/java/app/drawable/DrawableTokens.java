/*
 * Builds colouring tokens by pairing a source DrawableToken with a Function4 that colours the
 * drawable. Each helper resolves a ColorToken for the context, the colour context and the
 * VariantKey's variant, then either tints the whole drawable or sets a GradientDrawable's fill.
 */
package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import color.ColorToken;
import scheme.ColorContext;
import theme.VariantKey;

public abstract class DrawableTokens {
    /**
     * tint is called with the drawable, context, colour context and VariantKey, and returns Unit.
     */
    public static final FactoryDrawableToken createToken(DrawableToken drawableToken, Function4 tint) {
        return new FactoryDrawableToken(drawableToken, tint);
    }

    /**
     * Tints the whole drawable with setTint, resolving tc for the VariantKey variant.
     */
    public static final FactoryDrawableToken createDrawableToken(DrawableToken drawableToken, ColorToken tc) {
        // The Function4 arguments arrive untyped, so the lambda casts each one before delegating
        // to applyTint.
        return createToken(drawableToken,
                (fd, context, colorContext, variantKey) -> applyTint(tc, (Drawable) fd, (Context) context,
                        (ColorContext) colorContext, (VariantKey) variantKey));
    }

    /**
     * Returns Unit.INSTANCE because a Kotlin Function4 must return a value.
     */
    public static Unit applyTint(ColorToken colorToken, Drawable fd, Context context, ColorContext colorContext, VariantKey variantKey) {
        fd.setTint(colorToken.resolveColor(context, colorContext, variantKey.getVariant()));
        return Unit.INSTANCE;
    }

    /**
     * The source token must yield a GradientDrawable, otherwise the cast in the lambda throws
     * ClassCastException.
     */
    public static final FactoryDrawableToken createGradientToken(DrawableToken drawableToken, ColorToken tc) {
        return createToken(drawableToken,
                (fd, context, colorContext, variantKey) -> applyGradientColor(tc, (GradientDrawable) fd, (Context) context,
                        (ColorContext) colorContext, (VariantKey) variantKey));
    }

    /**
     * setColor replaces the shape's fill with one solid colour rather than applying a tint filter
     * as setTint does.
     */
    public static Unit applyGradientColor(ColorToken colorToken, GradientDrawable fd, Context context, ColorContext colorContext, VariantKey variantKey) {
        fd.setColor(colorToken.resolveColor(context, colorContext, variantKey.getVariant()));
        return Unit.INSTANCE;
    }
}
