/*
 * Chooses between two nested tokens for each key: day-night keys resolve through darkToken and all
 * other keys through lightToken, while reverse builds the mirrored choice.
 */
package color

import android.content.Context
import jg.ColorValue
import rg.Palette

data class DayNightColorToken(
    private val lightToken: ColorToken,
    private val darkToken: ColorToken,
) : ColorToken {
    /** Returns a copy of this token with [lightToken] and [darkToken] swapped. */
    fun reverse(): DayNightColorToken = DayNightColorToken(
        lightToken = darkToken,
        darkToken = lightToken,
    )

    override fun resolve(context: Context, palette: Palette, key: Int): ColorValue =
        if (wa.ColorKeys.isDayNightKey(key)) {
            darkToken.resolve(context, palette, key)
        } else {
            lightToken.resolve(context, palette, key)
        }
}
