package color

import android.content.Context
import android.content.res.ColorStateList
import rg.Palette

interface ColorStateListToken {
    fun resolve(context: Context, palette: Palette, key: Int): ColorStateList
}
