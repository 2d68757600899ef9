/*
 * Resolves the wrapped token to an ARGB int, replaces only its alpha channel and returns the
 * result as a solid color.
 */
package color

import android.content.Context
import jg.ColorValue
import rg.Palette
import xa.SolidColorValue

data class SetAlphaColorToken(
    private val token: ColorToken,
    private val alpha: Float,
) : ColorToken {
    override fun resolve(context: Context, palette: Palette, key: Int): ColorValue {
        val c = token.resolveColorWith(context, palette, key)
        // The alpha value is scaled and then truncated, so 0.5 gives 127 and 1.0 gives 255.
        return SolidColorValue(androidx.core.graphics.ColorUtils.setAlphaComponent(c, (alpha * 255).toInt()))
    }
}
