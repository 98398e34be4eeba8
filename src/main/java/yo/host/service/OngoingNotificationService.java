package yo.host.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import yo.app.R;
import yo.notification.NotificationHelper;

/**
 * The foreground service that keeps the ongoing temperature notification; the host starts it
 * while the notification is on. It goes to the foreground at once, as Android 8+ requires (the
 * notification's content comes with the background-work issue).
 */
public class OngoingNotificationService extends Service {
    public static final int NOTIFICATION_ID = 1;

    public static boolean debug = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
