package app.wallpaper;

/** The wallpaper's primary colour and its hint bits (1 dark text, 2 dark theme). */
public final class ThemeColors {
    public final int primaryColor;
    public final int colorHints;

    public ThemeColors(int primaryColor, int colorHints) {
        this.primaryColor = primaryColor;
        this.colorHints = colorHints;
    }

    public boolean supportsDarkText() {
        return (colorHints & 1) != 0;
    }

    public boolean supportsDarkTheme() {
        return (colorHints & 2) != 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThemeColors && ((ThemeColors) o).primaryColor == primaryColor
                && ((ThemeColors) o).colorHints == colorHints;
    }

    @Override
    public int hashCode() {
        return 31 * primaryColor + colorHints;
    }

    @Override
    public String toString() {
        return "ThemeColors(primary=#" + Integer.toHexString(primaryColor) + ", hints=" + colorHints + ")";
    }
}
