package yo.lib.model.location;

/**
 * What changed in the LocationManager (the data of its onChange event).
 */
public class LocationManagerDelta {
	/** The home location (fixed home, geo location or geo setting) changed. */
	public boolean home;
}
