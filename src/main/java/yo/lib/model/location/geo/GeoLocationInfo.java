package yo.lib.model.location.geo;

/**
 * Where the device was found last: the location id of that place and the landscape chosen for the
 * current location.
 */
public class GeoLocationInfo {
	/**
	 * Both null until set; ids are not normalized here.
	 */
	private String myLocationId;
	private String myLandscape;

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String locationId) {
		myLocationId = locationId;
	}

	public String getLandscape() {
		return myLandscape;
	}

	public void setLandscape(String landscape) {
		myLandscape = landscape;
	}
}
