package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * App state kept across restarts (OptionsManager's file, the caller's keys).
 */
public class AppPrefs {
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
