package yo.host.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import rs.lib.event.DataEvent;
import rs.lib.event.EventListener;
import rs.lib.unit.UnitSystemManager;
import yo.app.R;
import yo.host.HostController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.yodata.YoNumber;
import yo.notification.NotificationHelper;
import yo.notification.NotificationIntents;

/**
 * The foreground service that keeps the ongoing notification: the temperature of the selected
 * location (in the user's units) and its name; a tap opens the app. The host starts it while the
 * notification is on and stops it when it is turned off. It goes to the foreground at once, as
 * Android 8+ requires of a service started in the foreground; the temperature follows once the
 * host is loaded, and with every change of the location's weather.
 */
public class OngoingNotificationService extends Service {
    /**
     * One id for startForeground and notify, so updates replace the foreground notification
     * instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;

    public static boolean debug = false;

    private Location myLocation;
    private final EventListener<DataEvent> onLocationChange = new EventListener<DataEvent>() {
        @Override
        public void onEvent(DataEvent e) {
            // Rebuilt in full on each location change, with the latest temperature and name.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the host loads. Until then myLocation is null and the notification shows
        // only the app name.
        startForeground(NOTIFICATION_ID, buildNotification());
        HostController.getInstance().runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                LocationManager manager = HostController.getInstance().getModel().getLocationManager();
                // onStartCommand can run many times. The location and its listener are made once;
                // each start only reselects the current location id.
                if (myLocation == null) {
                    myLocation = new Location(manager, "ongoingNotification");
                    myLocation.onChange.add(onLocationChange);
                }
                myLocation.setId(manager.getSelectedId());
            }
        });
        // The system restarts the service after killing it. The intent is never read, so the null
        // intent of such a restart goes unused.
        return START_STICKY;
    }

    private Notification buildNotification() {
        // FLAG_IMMUTABLE is required for pending intents when targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 37, NotificationIntents.createMainIntent(this), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pi)
                .setOngoing(true);
        if (myLocation != null) {
            YoNumber temperature = myLocation.weather.current.weather.temperature;
            // The temperature replaces the app name as the title only when its value is known.
            if (temperature.have()) builder.setContentTitle(UnitSystemManager.getInstance().format("temperature", temperature.getValue(), true));
            LocationInfo info = myLocation.getInfo();
            if (info != null) builder.setContentText(info.formatTitle());
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        if (myLocation != null) {
            // The listener is removed before dispose, so no notify follows disposal.
            myLocation.onChange.remove(onLocationChange);
            myLocation.dispose();
            myLocation = null;
        }
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
