// Stand-in for SystemUI's shared TonalCompat (outside code, not served): tells from a wallpaper's
// colours whether dark text and a dark theme suit it, from the colour hints or, without hints, from
// the primary colour's luminance.
package com.android.systemui.shared.system;

import android.app.WallpaperColors;
import android.content.Context;

public class TonalCompat {
    public TonalCompat(Context context) {
    }

    public ExtractionInfo extractDarkColors(WallpaperColors colors) {
        ExtractionInfo info = new ExtractionInfo();
        int hints = colors.getColorHints();
        if ((hints & (WallpaperColors.HINT_SUPPORTS_DARK_TEXT | WallpaperColors.HINT_SUPPORTS_DARK_THEME)) != 0) {
            info.supportsDarkText = (hints & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0;
            info.supportsDarkTheme = (hints & WallpaperColors.HINT_SUPPORTS_DARK_THEME) != 0;
        } else {
            float luminance = colors.getPrimaryColor().luminance();
            info.supportsDarkText = luminance > 0.5f;
            info.supportsDarkTheme = luminance < 0.25f;
        }
        return info;
    }

    public static class ExtractionInfo {
        public boolean supportsDarkText;
        public boolean supportsDarkTheme;
    }
}
