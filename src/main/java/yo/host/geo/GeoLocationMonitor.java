package yo.host.geo;

import android.content.Context;

import rs.lib.event.DataEvent;
import rs.lib.event.EventListener;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

/**
 * Follows where the device is, for home while geo-location is on. The host creates it for the
 * LocationManager; the geo job (DownloadGeoLocationInfoJobService) gives it the location found at
 * the device's coordinates, and so does the GeoLocationRequestTask it starts when geo-location is
 * turned on.
 */
public class GeoLocationMonitor {
    public static boolean debug = false;

    private final LocationManager myLocationManager;
    private final Context myContext;
    private boolean myIsGeoLocationEnabled;

    public GeoLocationMonitor(LocationManager locationManager, Context context) {
        myLocationManager = locationManager;
        myContext = context;
        myIsGeoLocationEnabled = locationManager.isGeoLocationEnabled();
        locationManager.onChange.add(new EventListener<DataEvent>() {
            @Override
            public void onEvent(DataEvent e) {
                boolean enabled = myLocationManager.isGeoLocationEnabled();
                if (enabled && !myIsGeoLocationEnabled) new GeoLocationRequestTask(GeoLocationMonitor.this).start();
                myIsGeoLocationEnabled = enabled;
            }
        });
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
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
