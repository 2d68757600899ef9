package color

import android.content.Context
import jg.ColorValue
import rg.Palette

/**
 * Resolves through [darkToken] for dark-text keys and through
 * [lightToken] for every other key.
 */
data class DarkTextColorToken(
    private val lightToken: ColorToken,
    private val darkToken: ColorToken,
) : ColorToken {
    /**
     * Only the key selects the branch; the chosen token receives the same context, palette and
     * key.
     */
    override fun resolve(context: Context, palette: Palette, key: Int): ColorValue =
        if (wa.ColorKeys.isDarkTextKey(key)) {
            darkToken.resolve(context, palette, key)
        } else {
            lightToken.resolve(context, palette, key)
        }
}
