/*
 * Keeps theme colors for the system wallpaper, using the platform hint flags. The constructor
 * registers a colors-changed listener on the main looper and seeds the colors from the current
 * system wallpaper. On each system wallpaper change it recomputes the colors and then notifies, so
 * observers read the new value. Null wallpaper colors clear the field.
 */
package app.wallpaper;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WallpaperColorsWatcher extends WallpaperColorsSource {
    public ThemeColors colors;

    public WallpaperColorsWatcher(Context context) {
        super(context, null);
        getWallpaperManager().addOnColorsChangedListener((colors, which) -> {
            WallpaperColorsWatcher.onWallpaperColorsChanged(WallpaperColorsWatcher.this, colors, which);
        }, new Handler(Looper.getMainLooper()));
        updateColors(getWallpaperManager().getWallpaperColors(WallpaperManager.FLAG_SYSTEM));
    }

    @Override
    public ThemeColors getColors() {
        return this.colors;
    }

    public static void onWallpaperColorsChanged(WallpaperColorsWatcher source, WallpaperColors colors, int which) {
        // Only react to system wallpaper changes.
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            source.updateColors(colors);
            source.notifyColorsChanged();
        }
    }

    private final void updateColors(WallpaperColors colors) {
        if (colors == null) {
            this.colors = null;
            return;
        }
        // The hints come from a fresh system wallpaper query, while the primary color comes from
        // the colors argument.
        WallpaperColors systemColors = getWallpaperManager().getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
        int hint = systemColors != null ? systemColors.getColorHints() : 0;
        int primary = colors.getPrimaryColor().toArgb();
        // HINT_SUPPORTS_DARK_TEXT is bit 1 and dark-theme support becomes bit 2, so platform hints
        // of 3 give 3, and hints of 4 give 0.
        int area = hint & WallpaperColors.HINT_SUPPORTS_DARK_TEXT;
        if ((hint & WallpaperColors.HINT_SUPPORTS_DARK_THEME) != 0) {
            area |= 2;
        }
        this.colors = new ThemeColors(primary, area);
    }
}
