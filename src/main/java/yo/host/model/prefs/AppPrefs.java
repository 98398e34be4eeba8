package yo.host.model.prefs;

import rs.lib.time.Time;
import yo.host.model.options.OptionsManager;

/**
 * App state kept across restarts (OptionsManager's file, the caller's keys).
 */
public class AppPrefs {
    /** How long after a new-landscapes check the next one may run. */
    public static long newLandscapesCheckDelay = Time.DAY;

    /**
     * Raw access to the shared options file. These setters do not mark the options changed, so no
     * onChange follows a write through them.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return OptionsManager.getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply() updates the in-memory store at once and writes to disk in the background.
        OptionsManager.getPreferences().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return OptionsManager.getPreferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        OptionsManager.getPreferences().edit().putLong(key, value).apply();
    }

    /** The version code the app was installed with (GeneralOptions); 0 when it was not kept. */
    public static int getInstallVersionCode() {
        return OptionsManager.getPreferences().getInt("install_version_code", 0);
    }

    /** The appdata purge is due after this time (0: never purged), so it runs once a period. */
    public static long getNextPurgeTime() {
        return getLong("next_purge_time", 0);
    }

    public static void setNextPurgeTime(long value) {
        putLong("next_purge_time", value);
    }

    /** The switches of the settings: saved when the settings are applied (AppSettings). */
    public static boolean isParallaxEnabled() {
        // Parallax, photo animation and fun default to on; full screen and exit confirmation
        // default to off.
        return getBoolean("parallax_effect", true);
    }

    public static void setParallaxEnabled(boolean value) {
        setOption("parallax_effect", value);
    }

    public static boolean isAnimatePhotoLandscapes() {
        return getBoolean("animate_photo_landscapes", true);
    }

    public static void setAnimatePhotoLandscapes(boolean value) {
        setOption("animate_photo_landscapes", value);
    }

    public static boolean isFullScreen() {
        return getBoolean("full_screen", false);
    }

    public static void setFullScreen(boolean value) {
        setOption("full_screen", value);
    }

    public static boolean isFunEnabled() {
        return getBoolean("fun", true);
    }

    public static void setFunEnabled(boolean value) {
        setOption("fun", value);
    }

    public static boolean isExitConfirmationEnabled() {
        return getBoolean("exit_confirmation", false);
    }

    public static void setExitConfirmationEnabled(boolean value) {
        setOption("exit_confirmation", value);
    }

    /**
     * Unlike setBoolean, this also marks the options changed, so the settings' onChange reports
     * the switch when applied. The write comes first, so listeners read the new value.
     */
    private static void setOption(String key, boolean value) {
        setBoolean(key, value);
        OptionsManager.geti().invalidate();
    }
}
