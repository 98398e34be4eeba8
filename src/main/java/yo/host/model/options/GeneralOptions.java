package yo.host.model.options;

/**
 * General options (OptionsManager's file, their own keys): the clock format, the client id the
 * servers know the app by, the version codes and other numbers.
 */
public class GeneralOptions {
    /** "12" or "24"; null follows the device. */
    public static String getTimeFormat() {
        // Any stored value other than "12" or "24" is returned unchanged.
        return OptionsManager.getPreferences().getString("time_format", null);
    }

    public static int getInt(String key, int defaultValue) {
        // Keys share the file with every other options store, so they must not clash with theirs.
        return OptionsManager.getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        OptionsManager.getPreferences().edit().putInt(key, value).apply();
    }

    /** When the app last checked for an update; 0 makes the next check run. */
    public static void setLastUpdateCheck(long value) {
        OptionsManager.getPreferences().edit().putLong("last_update_check", value).apply();
    }

    public static String getClientId() {
        // Null until an id has been set.
        return OptionsManager.getPreferences().getString("client_id", null);
    }

    public static void setClientId(String value) {
        OptionsManager.getPreferences().edit().putString("client_id", value).apply();
    }

    public static boolean isTimeSwipeTutorialDone() {
        // Defaults to false.
        return OptionsManager.getPreferences().getBoolean("time_swipe_tutorial_done", false);
    }

    /** Sets the flag; the change is announced when the options root is applied. */
    public static void setTimeSwipeTutorialDone(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("time_swipe_tutorial_done", value).apply();
        // invalidate only marks the options as changed. onChange fires at the next apply().
        OptionsManager.geti().invalidate();
    }

    /** Now (ms), the time the options' schedules are kept in. */
    public static long getCurrentTime() {
        // Wall-clock time, so it jumps when the device clock is changed.
        return System.currentTimeMillis();
    }

    /** The version code the app was installed with. */
    public static void setInstallVersionCode(int value) {
        OptionsManager.getPreferences().edit().putInt("install_version_code", value).apply();
    }
}
