/*
 * Builds a ColorStateList by handing the context, the palette and the key converted by
 * ColorKeys.toPaletteKey to the supplied factory.
 */
package color

import android.content.Context
import android.content.res.ColorStateList
import rg.Palette

data class NewColorStateList(
    private val factory: (Context, Palette, Int) -> ColorStateList,
) : ColorStateListToken {
    override fun resolve(context: Context, palette: Palette, key: Int): ColorStateList =
        factory(context, palette, wa.ColorKeys.toPaletteKey(key))
}
