package yo.host.geo;

/**
 * Finds the device's position for the GeoLocationMonitor; debug turns on its logs.
 */
public class LocationDetector {
    /**
     * Static, so it is shared by every detector. Off by default.
     */
    public static boolean debug = false;
}
