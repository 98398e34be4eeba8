package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * The notification options (OptionsManager's file, their own keys): the ongoing temperature
 * notification, the temperature in the status bar, the morning rain warning ("umbrella reminder"),
 * the new-landscapes notification and the notifications' theme.
 */
public class NotificationSettings {
    public static boolean isOngoingNotification() {
        // The ongoing notification, status bar temperature, lock screen and new-landscapes notices
        // default to on; forecast and umbrella reminder default to off.
        return OptionsManager.getPreferences().getBoolean("ongoing_notification", true);
    }

    public static void setOngoingNotification(boolean value) {
        // Same as set(): write, then mark the options changed for the next apply.
        OptionsManager.getPreferences().edit().putBoolean("ongoing_notification", value).apply();
        OptionsManager.geti().invalidate();
    }

    public static boolean isTemperatureInStatusBar() {
        return OptionsManager.getPreferences().getBoolean("temperature_in_status_bar", true);
    }

    public static void setTemperatureInStatusBar(boolean value) {
        set("temperature_in_status_bar", value);
    }

    public static boolean isShowOnLockScreen() {
        return OptionsManager.getPreferences().getBoolean("show_on_lock_screen", true);
    }

    public static void setShowOnLockScreen(boolean value) {
        set("show_on_lock_screen", value);
    }

    /** The ongoing notification shows the forecast too. */
    public static boolean isForecastVisible() {
        return OptionsManager.getPreferences().getBoolean("show_forecast", false);
    }

    public static void setForecastVisible(boolean value) {
        set("show_forecast", value);
    }

    /** The morning rain warning is on (the "umbrella reminder" switch). */
    public static boolean isUmbrellaReminder() {
        return OptionsManager.getPreferences().getBoolean("umbrella_reminder", false);
    }

    /** The "umbrella reminder" switch, the key isUmbrellaReminder() reads. */
    public static void setUmbrellaReminder(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("umbrella_reminder", value).apply();
        OptionsManager.geti().invalidate();
    }

    /** New landscapes in the showcase are told in a notification. */
    public static boolean isLandscapeNotification() {
        return OptionsManager.getPreferences().getBoolean("landscape_notification", true);
    }

    public static void setLandscapeNotification(boolean value) {
        set("landscape_notification", value);
    }

    /** The notifications' theme (ColorScheme.fromSettings); null is the system's look. */
    public static String getTheme() {
        // Null when never set. putString with null removes the key, so it reads null again.
        return OptionsManager.getPreferences().getString("notification_theme", null);
    }

    public static void setTheme(String value) {
        // Any string is stored; ColorScheme treats everything but "dark" as the system look.
        OptionsManager.getPreferences().edit().putString("notification_theme", value).apply();
        OptionsManager.geti().invalidate();
    }

    private static void set(String key, boolean value) {
        // Every setter here invalidates after writing, so a change reaches onChange only once the
        // options are applied.
        OptionsManager.getPreferences().edit().putBoolean(key, value).apply();
        OptionsManager.geti().invalidate();
    }
}
