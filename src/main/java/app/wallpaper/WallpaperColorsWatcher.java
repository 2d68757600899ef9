package app.wallpaper;

import android.app.WallpaperColors;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WallpaperColorsWatcher extends WallpaperColorsSource {
    public ThemeColors colors;

    public WallpaperColorsWatcher(Context context) {
        super(context, null);
        getWallpaperManager().addOnColorsChangedListener((colors, which) -> {
            WallpaperColorsWatcher._init_$lambda$0(WallpaperColorsWatcher.this, colors, which);
        }, new Handler(Looper.getMainLooper()));
        updateColors(getWallpaperManager().getWallpaperColors(1));
    }

    @Override
    public ThemeColors getColors() {
        return this.colors;
    }

    public static void _init_$lambda$0(WallpaperColorsWatcher this$0, WallpaperColors colors, int which) {
        // Only react to system wallpaper changes (FLAG_SYSTEM = 1).
        if ((which & 1) != 0) {
            this$0.updateColors(colors);
            // This runs after updateColors, so listeners read the new value.
            this$0.notifyColorsChanged();
        }
    }

    private final void updateColors(WallpaperColors colors) {
        if (colors == null) {
            // Null colors clear the value, and getColors then returns null.
            this.colors = null;
            return;
        }
        // Hints come from a fresh query of the system wallpaper, not from the colors argument. A
        // null result gives 0.
        WallpaperColors systemColors = getWallpaperManager().getWallpaperColors(1);
        int hint = systemColors != null ? systemColors.getColorHints() : 0;
        int primary = colors.getPrimaryColor().toArgb();
        // This keeps only bits 1 and 2, the same as hint & 3. Example: hint 7 gives 3.
        int area = hint & 1;
        if ((hint & 2) != 0) {
            area |= 2;
        }
        this.colors = new ThemeColors(primary, area);
    }
}
