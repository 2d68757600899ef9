package color

import color.Shade.Companion.Shade0
import color.Shade.Companion.Shade10
import color.Shade.Companion.Shade100
import color.Shade.Companion.Shade200
import color.Shade.Companion.Shade50
import color.Shade.Companion.Shade500
import color.Shade.Companion.Shade600
import color.Shade.Companion.Shade700
import color.Shade.Companion.Shade800
import color.Shade.Companion.Shade900
import color.Shade.Companion.Shade950

/** The launcher's colour tokens, read by the themed drawables and views. */
object Colors {
    private fun dayNight(swatch: Swatch, day: Shade, night: Shade): ColorToken =
        DayNightColorToken(SwatchColorToken(swatch, day), SwatchColorToken(swatch, night))

    @JvmField val surfaceColor = dayNight(Swatch.Neutral1, Shade50, Shade900)
    @JvmField val sheetColor = dayNight(Swatch.Neutral1, Shade10, Shade950)
    @JvmField val widgetsSurfaceColor = dayNight(Swatch.Neutral2, Shade100, Shade800)
    @JvmField val cellLayoutColor: ColorToken = SetAlphaColorToken(surfaceColor, 0.8f)
    @JvmField val dropTargetColor = dayNight(Swatch.Accent1, Shade600, Shade200)
    @JvmField val folderColor = dayNight(Swatch.Neutral2, Shade50, Shade900)
    @JvmField val headerPillColor = dayNight(Swatch.Accent2, Shade100, Shade700)
    @JvmField val itemPrimaryColor = dayNight(Swatch.Neutral1, Shade0, Shade800)
    @JvmField val primaryColor = dayNight(Swatch.Accent1, Shade100, Shade700)
    @JvmField val rippleColor: ColorToken =
        SetAlphaColorToken(DayNightColorToken(SwatchColorToken(Swatch.Neutral1, Shade900), SwatchColorToken(Swatch.Neutral1, Shade10)), 0.12f)
    @JvmField val searchInputColor = dayNight(Swatch.Neutral2, Shade100, Shade700)
    @JvmField val selectedTabColor = dayNight(Swatch.Accent1, Shade600, Shade200)
    @JvmField val addButtonColor = dayNight(Swatch.Accent1, Shade200, Shade600)
    @JvmField val previewBackground = dayNight(Swatch.Neutral2, Shade200, Shade700)

    /** Text over the wallpaper: light unless the wallpaper asks for dark text. */
    @JvmField val TITLE: ColorToken =
        DarkTextColorToken(SwatchColorToken(Swatch.Neutral1, Shade10), SwatchColorToken(Swatch.Neutral1, Shade900))
    @JvmField val qsbIconTint: ColorToken =
        DarkTextColorToken(SwatchColorToken(Swatch.Neutral1, Shade50), SwatchColorToken(Swatch.Neutral1, Shade800))
    @JvmField val qsbIconTintPrimary: ColorToken = SetLStarColorToken(SwatchColorToken(Swatch.Accent1, Shade500), 50.0)
    @JvmField val qsbIconTintSecondary: ColorToken = SetLStarColorToken(SwatchColorToken(Swatch.Accent2, Shade500), 60.0)
    @JvmField val qsbIconTintTertiary: ColorToken = SetLStarColorToken(SwatchColorToken(Swatch.Accent3, Shade500), 55.0)
    @JvmField val qsbIconTintQuaternary: ColorToken = SetLStarColorToken(SwatchColorToken(Swatch.Neutral2, Shade500), 65.0)
}
