// Fills a gap in the test host, not the app: Robolectric 4.18.1's WallpaperManager shadow names this
// SDK 36 class, which the SDK 35 android-all lacks.
package android.app.wallpaper;

/**
 * Needs no members: only the class name has to resolve.
 */
public class WallpaperDescription {
}
