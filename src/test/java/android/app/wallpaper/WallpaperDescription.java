package android.app.wallpaper;

/**
 * For the test host only: Robolectric 4.18.1's wallpaper shadow names this class of newer Android
 * versions, which the SDK 35 that runs here lacks; without it WallpaperManager does not load.
 */
public final class WallpaperDescription
{
}
