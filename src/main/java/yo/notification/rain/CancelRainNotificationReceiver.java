package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the morning rain warning (notification 32) away: sent at noon by the alarm, and when the
 * forecast no longer has rain.
 */
public class CancelRainNotificationReceiver extends BroadcastReceiver {
    /**
     * This must equal the id the rain warning is posted with. Cancelling a notification that is
     * not shown does nothing.
     */
    public static final int NOTIFICATION_ID = 32;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
