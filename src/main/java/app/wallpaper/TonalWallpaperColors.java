/*
 * Theme-colors source whose colors field starts null; nothing in this class assigns it, and
 * getColors returns it unchanged.
 */
package app.wallpaper;

import android.content.Context;

public final class TonalWallpaperColors extends WallpaperColorsSource {
    public ThemeColors colors;

    public TonalWallpaperColors(Context context) {
        super(context, null);
    }

    @Override
    public ThemeColors getColors() {
        return this.colors;
    }
}
