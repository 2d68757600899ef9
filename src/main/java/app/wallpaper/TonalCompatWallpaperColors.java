/*
 * Keeps theme colors for the system wallpaper, derived through TonalCompat. The constructor
 * registers a colors-changed listener on the main looper and then computes colors from the current
 * system wallpaper. Each later system wallpaper change recomputes the colors before calling
 * notifyColorsChanged, so observers read the new value. The colors field is null while the
 * wallpaper reports no colors.
 */
package app.wallpaper;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.systemui.shared.system.TonalCompat;

public final class TonalCompatWallpaperColors extends WallpaperColorsSource {
    public final TonalCompat tonalCompat;
    public ThemeColors colors;

    public TonalCompatWallpaperColors(Context context) {
        super(context, null);
        this.tonalCompat = new TonalCompat(context);
        getWallpaperManager().addOnColorsChangedListener((colors, which) -> {
            TonalCompatWallpaperColors.onWallpaperColorsChanged(TonalCompatWallpaperColors.this, colors, which);
        }, new Handler(Looper.getMainLooper()));
        updateColors(getWallpaperManager().getWallpaperColors(WallpaperManager.FLAG_SYSTEM));
    }

    @Override
    public ThemeColors getColors() {
        return this.colors;
    }

    public static void onWallpaperColorsChanged(TonalCompatWallpaperColors source, WallpaperColors colors, int which) {
        // Only react to system wallpaper changes.
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            // Recomputing happens before notifying, so listeners that call getColors see the
            // updated value.
            source.updateColors(colors);
            source.notifyColorsChanged();
        }
    }

    public final void updateColors(WallpaperColors colors) {
        if (colors == null) {
            this.colors = null;
            return;
        }
        TonalCompat.ExtractionInfo extractionInfo = this.tonalCompat.extractDarkColors(colors);
        // The hint packs bit 1 for dark-text support and bit 2 for dark-theme support; when both
        // flags are true, the hint is 3.
        int hint = extractionInfo.supportsDarkText ? 1 : 0;
        if (extractionInfo.supportsDarkTheme) {
            hint |= 2;
        }
        this.colors = new ThemeColors(colors.getPrimaryColor().toArgb(), hint);
    }
}
