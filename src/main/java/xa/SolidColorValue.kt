/*
 * Wraps one fixed ARGB int; toArgb returns it unchanged.
 */
package xa

import jg.ColorValue

data class SolidColorValue(val argb: Int) : ColorValue {
    override fun toArgb(): Int = argb
}
