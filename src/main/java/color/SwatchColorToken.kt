/*
 * Always resolves to the same color: the swatch picks one of the palette's shade tables and the
 * shade's lightness picks the entry, so the context and key are ignored.
 */
package color

import android.content.Context
import jg.ColorValue
import rg.Palette

/**
 * Selects a fixed [shade] from a [Swatch] of the palette.
 */
data class SwatchColorToken(
    private val swatch: Swatch,
    private val shade: Shade,
) : ColorToken {
    override fun resolve(context: Context, palette: Palette, key: Int): ColorValue {
        val swatchShades = when (swatch) {
            Swatch.Neutral1 -> palette.neutral1
            Swatch.Neutral2 -> palette.neutral2
            Swatch.Accent1 -> palette.accent1
            Swatch.Accent2 -> palette.accent2
            Swatch.Accent3 -> palette.accent3
        }
        // The !! throws NullPointerException when the table has no entry for that lightness.
        return swatchShades[shade.lightness]!!
    }
}
