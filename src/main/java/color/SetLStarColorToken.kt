/*
 * Resolves the wrapped token, then rebuilds the color with the same hue and chroma but with
 * lightness forced to the fixed lStar, and returns it as a solid color.
 */
package color

import android.content.Context
import jg.ColorValue
import rg.Palette
import xa.SolidColorValue

data class SetLStarColorToken(
    private val token: ColorToken,
    private val lStar: Double,
) : ColorToken {
    override fun resolve(context: Context, palette: Palette, key: Int): ColorValue {
        val hct = ae.CamColor.fromColor(token.resolveColorWith(context, palette, key))
        return SolidColorValue(ae.CamColor.toColor(hct.hue, hct.chroma, lStar.toFloat()))
    }
}
