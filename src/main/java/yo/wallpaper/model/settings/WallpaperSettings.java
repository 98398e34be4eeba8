package yo.wallpaper.model.settings;

import yo.host.model.options.OptionsManager;

/**
 * The live wallpaper's settings (OptionsManager's file, their own keys).
 */
public class WallpaperSettings {
    /** The landscape the wallpaper shows; null: the one of its location. */
    public static String getLandscapeId() {
        // The value is read from the preferences on each call; nothing is cached here.
        return OptionsManager.getPreferences().getString("wallpaper_landscape_id", null);
    }
}
