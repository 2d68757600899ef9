package jg

/** A resolved colour. */
interface ColorValue {
    fun toArgb(): Int
}
