package yo.host.geo;

import android.content.Context;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

/**
 * Follows where the device is, for home while geo-location is on. The host creates it for the
 * LocationManager; the geo job (DownloadGeoLocationInfoJobService) gives it the location found at
 * the device's coordinates.
 */
public class GeoLocationMonitor {
    public static boolean debug = false;

    private final LocationManager myLocationManager;
    private final Context myContext;

    public GeoLocationMonitor(LocationManager locationManager, Context context) {
        myLocationManager = locationManager;
        myContext = context;
    }

    /**
     * The location info downloaded for the device's coordinates: it becomes home while
     * geo-location is on, else it is only kept as the last geo location.
     */
    public void updateLocationInfo(float latitude, float longitude, LocationInfo info) {
        if (myLocationManager.isGeoLocationEnabled()) {
            myLocationManager.selectHomeLocation(info);
            return;
        }
        myLocationManager.getGeoLocationInfo().setLocationId(info.getId());
    }
}
