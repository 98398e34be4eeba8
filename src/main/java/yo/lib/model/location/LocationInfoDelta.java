package yo.lib.model.location;

/**
 * What changed in a LocationInfo since its last apply().
 */
public class LocationInfoDelta {
	/**
	 * Everything in the info changed.
	 */
	public boolean all;
	/** The server info (e.g. weather providers or station). */
	public boolean server;
	/** Only the landscape of the location. */
	public boolean landscape;
}
