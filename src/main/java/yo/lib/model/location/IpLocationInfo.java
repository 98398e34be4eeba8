package yo.lib.model.location;

/**
 * The location found from the device's IP address.
 */
public class IpLocationInfo {
	/**
	 * Kept as given; not normalized here.
	 */
	private final String myLocationId;

	public IpLocationInfo(String locationId) {
		myLocationId = locationId;
	}

	public String getLocationId() {
		return myLocationId;
	}
}
