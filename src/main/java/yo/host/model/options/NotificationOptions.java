package yo.host.model.options;

import yo.host.model.prefs.NotificationSettings;

/**
 * The ongoing notification's options as the host reads them; they are the values the notification
 * settings write through NotificationSettings (one key each).
 */
public class NotificationOptions {
    public static boolean isEnabled() {
        return NotificationSettings.isOngoingNotification();
    }

    public static boolean isTemperatureVisible() {
        return NotificationSettings.isTemperatureInStatusBar();
    }
}
