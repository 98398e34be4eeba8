package yo.host.model.options;

import yo.host.model.prefs.NetworkChecker;

/**
 * The ongoing notification's options as the host reads them; they are the values the notification
 * settings write through NetworkChecker (one key each).
 */
public class NotificationOptions {
    public static boolean isEnabled() {
        return NetworkChecker.isOngoingNotification();
    }

    public static boolean isTemperatureVisible() {
        return NetworkChecker.isTemperatureInStatusBar();
    }
}
