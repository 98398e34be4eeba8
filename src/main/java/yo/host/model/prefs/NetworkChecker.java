package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * The notification options (OptionsManager's file, their own keys): the ongoing temperature
 * notification, the temperature in the status bar, the morning rain warning ("umbrella reminder"),
 * the new-landscapes notification and the notifications' theme. NotificationOptions reads the
 * first two for the host.
 */
public class NetworkChecker {
    public static boolean isOngoingNotification() {
        return OptionsManager.getPreferences().getBoolean("ongoing_notification", true);
    }

    public static void setOngoingNotification(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("ongoing_notification", value).apply();
        OptionsManager.getRoot().invalidate();
    }

    public static boolean isTemperatureInStatusBar() {
        return OptionsManager.getPreferences().getBoolean("temperature_in_status_bar", true);
    }

    /** The morning rain warning is on (the "umbrella reminder" switch). */
    public static boolean isEnabled() {
        return OptionsManager.getPreferences().getBoolean("umbrella_reminder", false);
    }

    /** The "umbrella reminder" switch, the key isEnabled() reads. */
    public static void setUmbrellaReminder(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("umbrella_reminder", value).apply();
        OptionsManager.getRoot().invalidate();
    }

    /** New landscapes in the showcase are told in a notification. */
    public static boolean isLandscapeNotification() {
        return OptionsManager.getPreferences().getBoolean("landscape_notification", true);
    }

    /** The notifications' theme (ColorScheme.fromSettings); null is the system's look. */
    public static String getCurrentSettings() {
        return OptionsManager.getPreferences().getString("notification_theme", null);
    }
}
