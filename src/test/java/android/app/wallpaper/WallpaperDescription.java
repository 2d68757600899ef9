package android.app.wallpaper;

/**
 * Test-only shim: Robolectric 4.18.1's WallpaperManager shadow names this API-36 class, which the
 * SDK 35 jar lacks, so WallpaperManager could not load at all under test without it.
 */
public final class WallpaperDescription {
}
