/*
 * Creates the notification channels and posts the new-landscapes notification. start() is an
 * instance method and notifyNewLandscapes() a static one, but on Android 8+ start() must run
 * first, because a notification posted to a channel that was never created is not shown.
 */
package yo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import rs.lib.locale.Localizer;
import yo.app.R;
import yo.host.model.prefs.NotificationSettings;

/**
 * Sets up the app's notifications: start() creates the channels of the ongoing notification and of
 * the new-landscapes notification (Android 8+; the rain warning makes its own).
 */
public class NotificationHelper {
    public static final String CHANNEL_ONGOING = "ongoing";
    public static final String CHANNEL_LANDSCAPES = "landscapes";
    public static final int NOTIFICATION_ID_NEW_LANDSCAPES = 33;

    private final Context myContext;

    public NotificationHelper(Context context) {
        myContext = context;
    }

    public void start() {
        // Channels exist only from Android 8 (API 26); on older versions NotificationCompat does
        // without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance makes the ongoing temperature notification quiet, with no sound or
        // heads-up; the localized name is what the system settings list.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ONGOING, Localizer.localize("Temperature"), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        channel = new NotificationChannel(CHANNEL_LANDSCAPES, Localizer.localize("New landscapes"), NotificationManager.IMPORTANCE_DEFAULT);
        // Calling start() again does no harm, because creating a channel with an id that already
        // exists only updates its name.
        manager.createNotificationChannel(channel);
    }

    /** Tells of new landscapes in the showcase, unless the user turned that off; a tap opens the app. */
    public static void notifyNewLandscapes(Context context) {
        if (!NotificationSettings.isLandscapeNotification()) return;
        Intent intent = NotificationIntents.createMainIntent(context);
        // The category makes this intent differ, for PendingIntent matching, from other pending
        // intents built on the same main-screen intent.
        intent.addCategory("new_landscapes");
        // Request code 36 with FLAG_UPDATE_CURRENT means a repeat reuses and updates the same
        // pending intent; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With auto-cancel, a tap both opens the app and removes the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_LANDSCAPES)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setContentTitle(Localizer.localize("New landscapes added"))
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 33 makes a later call replace the notification already shown, so they do
        // not stack.
        manager.notify(NOTIFICATION_ID_NEW_LANDSCAPES, builder.build());
    }
}
