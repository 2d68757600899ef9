/*
 * Wraps an integer shade level that SwatchColorToken uses as the lookup key into a palette swatch;
 * the named constants span levels 0 to 1000.
 */
package color

/**
 * As a value class, it is usually represented at runtime as a bare Int.
 */
@JvmInline
value class Shade(val lightness: Int) {
    companion object {
        val Shade0 = Shade(0)

        val Shade10 = Shade(10)

        val Shade20 = Shade(20)

        val Shade50 = Shade(50)

        val Shade100 = Shade(100)

        val Shade200 = Shade(200)

        val Shade300 = Shade(300)

        val Shade400 = Shade(400)

        val Shade500 = Shade(500)

        val Shade600 = Shade(600)

        val Shade650 = Shade(650)

        val Shade700 = Shade(700)

        val Shade800 = Shade(800)

        val Shade900 = Shade(900)

        val Shade950 = Shade(950)

        val Shade1000 = Shade(1000)
    }
}
