package color

import android.content.Context
import jg.ColorValue
import rg.Palette
import scheme.ColorContext

/** A colour that depends on the palette and on the variant key (see [wa.ColorKeys]). */
interface ColorToken {
    fun resolve(context: Context, palette: Palette, key: Int): ColorValue

    fun resolveColorWith(context: Context, palette: Palette, key: Int): Int =
        resolve(context, palette, key).toArgb()

    fun resolveColor(context: Context, colorContext: ColorContext, variant: Int): Int =
        resolveColorWith(context, colorContext.palette, variant)

    /** Resolves against the context's own colour context and variant. */
    fun resolveColor(context: Context): Int {
        val colorContext = ColorContext.of(context)
        return resolveColor(context, colorContext, colorContext.variant)
    }

    fun resolve(context: Context): Int = resolveColor(context)
}
