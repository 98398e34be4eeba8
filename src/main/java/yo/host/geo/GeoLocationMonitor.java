package yo.host.geo;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import rs.lib.event.DataEvent;
import rs.lib.event.EventListener;
import yo.host.HostController;
import yo.host.model.location.LocationStore;
import yo.lib.android.utils.ContextUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

/**
 * Follows where the device is, for home while geo-location is on. The host creates it for the
 * LocationManager; the geo job (DownloadGeoLocationInfoJobService) gives it the location found at
 * the device's coordinates, and so does the GeoLocationRequestTask it starts when geo-location is
 * turned on. While geo-location is on (and the location permission granted) it hands the device's
 * new positions, as other apps ask for them (the passive provider), to that job.
 */
public class GeoLocationMonitor {
    public static boolean debug = false;

    private final LocationManager myLocationManager;
    private final Context myContext;
    private boolean myIsGeoLocationEnabled;

    private final LocationListener myPositionListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every position starts a download of the location info at those coordinates.
            HostController.getInstance().getJobRunner().downloadGeoLocationInfo(location.getLatitude(), location.getLongitude());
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

    public GeoLocationMonitor(LocationManager locationManager, Context context) {
        myLocationManager = locationManager;
        myContext = context;
        // Kept so that the listener below acts only when geo-location turns on or off.
        myIsGeoLocationEnabled = locationManager.isGeoLocationEnabled();
        // If geo-location is already on at creation, listening starts without a request task.
        if (myIsGeoLocationEnabled) startListening();
        locationManager.onChange.add(new EventListener<DataEvent>() {
            @Override
            public void onEvent(DataEvent e) {
                boolean enabled = myLocationManager.isGeoLocationEnabled();
                if (enabled && !myIsGeoLocationEnabled) {
                    // Turned on: a one-off request for where the device is, then the passive
                    // updates.
                    new GeoLocationRequestTask(GeoLocationMonitor.this).start();
                    startListening();
                }
                // Turned off: no more positions are passed on.
                if (!enabled && myIsGeoLocationEnabled) getSystemManager().removeUpdates(myPositionListener);
                // Other changes of the manager leave everything as it is.
                myIsGeoLocationEnabled = enabled;
            }
        });
    }

    private android.location.LocationManager getSystemManager() {
        return (android.location.LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private void startListening() {
        // Without the permission nothing is registered. Granting it later changes nothing here
        // until geo-location is turned off and on again.
        if (!ContextUtils.hasPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION)) return;
        // With 0 ms and 0 m, every position another app receives is passed on, on the main thread.
        getSystemManager().requestLocationUpdates(android.location.LocationManager.PASSIVE_PROVIDER, 0, 0, myPositionListener, Looper.getMainLooper());
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    /**
     * The location info downloaded for the device's coordinates: it becomes home while
     * geo-location is on, else it is only kept as the last geo location.
     */
    public void updateLocationInfo(float latitude, float longitude, LocationInfo info) {
        // While on, the info becomes home. Otherwise it is only the last geo location, kept both
        // in the manager and in LocationStore.
        if (myLocationManager.isGeoLocationEnabled()) {
            myLocationManager.selectHomeLocation(info);
            return;
        }
        myLocationManager.getGeoLocationInfo().setLocationId(info.getId());
        LocationStore.setGeoLocationId(info.getId());
    }
}
