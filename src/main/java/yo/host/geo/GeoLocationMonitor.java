package yo.host.geo;

import android.content.Context;

import yo.lib.model.location.LocationManager;

/**
 * Follows where the device is, for home while geo-location is on. The host creates it for the
 * LocationManager; the geo job fills it in (background-work issue).
 */
public class GeoLocationMonitor {
    public static boolean debug = false;

    private final LocationManager myLocationManager;
    private final Context myContext;

    public GeoLocationMonitor(LocationManager locationManager, Context context) {
        myLocationManager = locationManager;
        myContext = context;
    }
}
