package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * App state kept across restarts (OptionsManager's file, the caller's keys).
 */
public class AppPrefs {
    /** How long after a new-landscapes check the next one may run. */
    public static long newLandscapesCheckDelay = 24 * 60 * 60 * 1000L;

    public static boolean getBoolean(String key, boolean defaultValue) {
        return OptionsManager.getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        OptionsManager.getPreferences().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return OptionsManager.getPreferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        OptionsManager.getPreferences().edit().putLong(key, value).apply();
    }

    public static void setLong(String key, long value) {
        putLong(key, value);
    }

    /** The version code the app was installed with (GeneralOptions); 0 when it was not kept. */
    public static int getVersionCode() {
        return OptionsManager.getPreferences().getInt("install_version_code", 0);
    }

    /**
     * The appdata purge is due after this time (0: never purged). AppdataPurger reads it as the
     * "last" purge time and writes it as the "next": both are this one key, so the purge runs
     * once a period.
     */
    public static long getLastPurgeTime() {
        return getLong("next_purge_time", 0);
    }

    public static void setNextPurgeTime(long value) {
        putLong("next_purge_time", value);
    }
}
