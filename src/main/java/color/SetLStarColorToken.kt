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
        val hct = ae.a_2.c(token.resolveColorWith(context, palette, key))
        // Only lStar is replaced; the other two values come from the color resolved by the wrapped
        // token.
        return SolidColorValue(ae.a_2.k(hct.j(), hct.i(), lStar.toFloat()))
    }
}
