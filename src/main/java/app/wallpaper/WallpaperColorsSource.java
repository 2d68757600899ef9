package app.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Reads the system wallpaper's colours and tells listeners when they change. */
public abstract class WallpaperColorsSource {
    public interface OnColorsChangedListener {
        void onColorsChanged(ThemeColors colors);
    }

    private final WallpaperManager wallpaperManager;
    private final List<OnColorsChangedListener> listeners = new ArrayList<>();

    public WallpaperColorsSource(Context context, Object marker) {
        this.wallpaperManager = WallpaperManager.getInstance(context);
    }

    public WallpaperManager getWallpaperManager() {
        return wallpaperManager;
    }

    public abstract ThemeColors getColors();

    public void addOnChangeListener(OnColorsChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnChangeListener(OnColorsChangedListener listener) {
        listeners.remove(listener);
    }

    public void notifyColorsChanged() {
        ThemeColors colors = getColors();
        for (OnColorsChangedListener listener : new ArrayList<>(listeners)) {
            listener.onColorsChanged(colors);
        }
    }
}
