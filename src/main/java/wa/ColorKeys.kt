package wa

/** Variant keys carry the wallpaper hint bits: 1 = dark text, 2 = dark theme. */
object ColorKeys {
    const val DARK_TEXT = 1
    const val DARK_THEME = 2

    @JvmStatic
    fun isDarkTextKey(key: Int): Boolean = key and DARK_TEXT != 0

    @JvmStatic
    fun isDayNightKey(key: Int): Boolean = key and DARK_THEME != 0

    @JvmStatic
    fun toPaletteKey(key: Int): Int = key and (DARK_TEXT or DARK_THEME)
}
