/*
 * Derives five tonal colour maps from one seed colour in CIELAB. The seed's hue is kept, each map
 * fixes its own chroma, and lightness steps across the shade list.
 */
package rg

import androidx.core.graphics.ColorUtils
import jg.ColorValue
import xa.SolidColorValue
import kotlin.math.cos
import kotlin.math.sin

/** Five tonal swatches, each mapping a shade (0 lightest .. 1000 darkest) to a colour. */
class Palette(
    val neutral1: Map<Int, ColorValue>,
    val neutral2: Map<Int, ColorValue>,
    val accent1: Map<Int, ColorValue>,
    val accent2: Map<Int, ColorValue>,
    val accent3: Map<Int, ColorValue>,
) {
    companion object {
        private val SHADES = intArrayOf(0, 10, 20, 50, 100, 200, 300, 400, 500, 600, 650, 700, 800, 900, 950, 1000)

        /** Builds the swatches from a seed colour: its hue, with fixed chroma per swatch. */
        @JvmStatic
        fun fromSeed(seed: Int): Palette {
            val lab = DoubleArray(3)
            ColorUtils.colorToLAB(seed, lab)
            // Hue is the angle of the (a, b) pair and chroma its length. A grey seed therefore has
            // chroma near 0, and accent1 then uses the 36 floor.
            val hue = Math.atan2(lab[2], lab[1])
            val chroma = Math.hypot(lab[1], lab[2])
            fun swatch(h: Double, c: Double): Map<Int, ColorValue> = SHADES.associateWith { shade ->
                val l = 100.0 - shade / 10.0
                SolidColorValue(ColorUtils.LABToColor(l, c * cos(h), c * sin(h)))
            }
            return Palette(
                neutral1 = swatch(hue, 4.0),
                neutral2 = swatch(hue, 8.0),
                accent1 = swatch(hue, maxOf(chroma, 36.0)),
                accent2 = swatch(hue, 16.0),
                accent3 = swatch(hue + Math.PI / 3, 24.0),
            )
        }
    }
}
