/*
 * Resolves the device position and turns it into a downloaded LocationInfo. doStart first takes
 * the cached fix of the first enabled provider that has one. Failing that, it registers myListener
 * with every enabled provider on the main looper and arms myTimeout. Whichever comes first, a fix
 * or the timeout, calls stopUpdates, which clears both, so only one of them goes on. download then
 * runs a LocationInfoDownloadTask and, on success, stores info, passes it to the monitor and
 * finishes; doCancel stops the updates and any running download.
 */
package yo.host.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Finds where the device is (the last known position of an enabled provider, else the next one
 * within timeout ms), downloads the location info for its coordinates and gives it to the
 * GeoLocationMonitor; info is the location found. Needs the location permission. Main thread.
 */
public class GeoLocationRequestTask extends Task {
    public long timeout = 30000;
    public LocationInfo info;

    private final GeoLocationMonitor myMonitor;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private android.location.LocationManager mySystemManager;
    private LocationInfoDownloadTask myDownloadTask;

    /**
     * Removing the listener before downloading matters: it is registered with several providers,
     * and a second fix would otherwise start a second download.
     */
    private final LocationListener myListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            stopUpdates();
            download(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Runs only if no fix came within timeout ms; stopUpdates unregisters the listener so a late
     * fix cannot start a download after the error.
     */
    private final Runnable myTimeout = new Runnable() {
        @Override
        public void run() {
            stopUpdates();
            errorFinish(new LoadError("timeout", "No position within " + timeout + " ms"));
        }
    };

    public GeoLocationRequestTask(GeoLocationMonitor monitor) {
        myMonitor = monitor;
        setName("GeoLocationRequestTask");
    }

    @Override
    protected void doStart() {
        info = null;
        mySystemManager = (android.location.LocationManager) Platform.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers; with none, nothing is requested and only the timeout ends
            // the task.
            List<String> providers = mySystemManager.getProviders(true);
            for (String provider : providers) {
                Location location = mySystemManager.getLastKnownLocation(provider);
                if (location != null) {
                    download(location);
                    return;
                }
            }
            for (String provider : providers) {
                // Zero minimum time and distance, so the first fix any provider produces is
                // delivered.
                mySystemManager.requestLocationUpdates(provider, 0, 0, myListener, Looper.getMainLooper());
            }
            myHandler.postDelayed(myTimeout, timeout);
        } catch (SecurityException e) {
            errorFinish(new LoadError("permission", "No location permission", e));
        }
    }

    private void download(final Location location) {
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float) location.getLatitude(), (float) location.getLongitude());
        myDownloadTask = new LocationInfoDownloadTask(request, myMonitor.getLocationManager());
        myDownloadTask.onFinishSignal.add(new EventListener<TaskEvent>() {
            @Override
            public void onEvent(TaskEvent e) {
                // The field is cleared first so a later doCancel no longer reaches a finished
                // download.
                LocationInfoDownloadTask task = myDownloadTask;
                myDownloadTask = null;
                // A cancelled download leaves this task without done or errorFinish.
                if (task.isCancelled()) return;
                if (task.getError() != null) {
                    errorFinish(task.getError());
                    return;
                }
                info = task.getInfo();
                // The monitor gets the same float-rounded coordinates the request was sent with.
                myMonitor.updateLocationInfo((float) location.getLatitude(), (float) location.getLongitude(), info);
                done();
            }
        });
        myDownloadTask.start();
    }

    private void stopUpdates() {
        myHandler.removeCallbacks(myTimeout);
        mySystemManager.removeUpdates(myListener);
    }

    @Override
    protected void doCancel() {
        stopUpdates();
        if (myDownloadTask != null) myDownloadTask.cancel();
    }
}
