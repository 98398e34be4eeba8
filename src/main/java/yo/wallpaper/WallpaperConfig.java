package yo.wallpaper;

/**
 * appMode is set when the app, not the live wallpaper service, runs the shared code.
 */
public class WallpaperConfig {
    /**
     * This holds one value per process, starting false, which is the wallpaper service's case.
     */
    public static boolean appMode = false;
}
