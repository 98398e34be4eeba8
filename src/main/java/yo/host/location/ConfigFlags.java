package yo.host.location;

/**
 * A fixed device position for testing the geo-location: while useFixedLocation is on, the geo job
 * looks up these coordinates instead of the detected ones.
 */
public class ConfigFlags {
    /**
     * Static and not stored, so it is off again after every process start.
     */
    public static boolean useFixedLocation = false;
    public static double fixedLatitude;
    public static double fixedLongitude;
}
