package yo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import rs.lib.locale.Localizer;

/**
 * Sets up the app's notifications: start() creates the channel of the ongoing notification
 * (Android 8+).
 */
public class NotificationHelper {
    public static final String CHANNEL_ONGOING = "ongoing";

    private final Context myContext;

    public NotificationHelper(Context context) {
        myContext = context;
    }

    public void start() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ONGOING, Localizer.localize("Temperature"), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }
}
