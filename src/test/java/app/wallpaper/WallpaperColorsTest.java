/*
 * Feeds WallpaperColors into TonalCompatWallpaperColors and WallpaperColorsWatcher through their
 * static onWallpaperColorsChanged entry points with an explicit flag, then reads getColors. System
 * changes must update the colours and notify listeners. Lock-only changes must be ignored, and
 * null colours must clear the value.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J35: colours read from the wallpaper reach getColors and the listeners; lock-screen changes are ignored. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperColorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void colorsFromTheWallpaperReachListeners() {
        TonalCompatWallpaperColors source = new TonalCompatWallpaperColors(context);
        List<ThemeColors> seen = new ArrayList<>();
        source.addOnChangeListener(seen::add);
        // With HINT_SUPPORTS_DARK_TEXT set on a yellow primary, the expected ThemeColors carries 1
        // alongside the yellow.
        WallpaperColors light = new WallpaperColors(Color.valueOf(Color.YELLOW), null, null,
                WallpaperColors.HINT_SUPPORTS_DARK_TEXT);
        TonalCompatWallpaperColors.onWallpaperColorsChanged(source, light, WallpaperManager.FLAG_SYSTEM);
        assertEquals(new ThemeColors(Color.YELLOW, 1), source.getColors());
        // One system change makes one listener call.
        assertEquals(1, seen.size());
        // A lock-only change (flag 2) leaves the colours as they were.
        TonalCompatWallpaperColors.onWallpaperColorsChanged(source, new WallpaperColors(Color.valueOf(Color.BLACK), null, null, 2), 2);
        assertEquals(Color.YELLOW, source.getColors().primaryColor);
        // Null colours with the system flag set getColors to null instead of keeping yellow.
        TonalCompatWallpaperColors.onWallpaperColorsChanged(source, null, WallpaperManager.FLAG_SYSTEM);
        assertNull(source.getColors());

        WallpaperColorsWatcher watcher = new WallpaperColorsWatcher(context);
        // Flag 1 is the value of WallpaperManager.FLAG_SYSTEM, so the watcher takes the blue
        // primary.
        WallpaperColorsWatcher.onWallpaperColorsChanged(watcher, new WallpaperColors(Color.valueOf(Color.BLUE), null, null), 1);
        assertEquals(Color.BLUE, watcher.getColors().primaryColor);
    }
}
