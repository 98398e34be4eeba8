package yo.lib.model.location;

/**
 * A request for a location's info: by id, or by coordinates (setCoordinates).
 */
public class ServerLocationInfoRequest {
	/** Who asked, for logs. */
	public String clientItem;
	/** Started by a background job. */
	public boolean background;

	private final String myLocationId;
	private boolean myForceUpdate;
	/**
	 * NaN means no coordinates.
	 */
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;

	public ServerLocationInfoRequest(String locationId) {
		myLocationId = locationId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	/** Download even when the info is held already. */
	public void setForceUpdate(boolean value) {
		myForceUpdate = value;
	}

	public boolean isForceUpdate() {
		return myForceUpdate;
	}

	/**
	 * Same as setting the public field background.
	 */
	public void setBackground(boolean value) {
		background = value;
	}

	public void setCoordinates(float latitude, float longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public boolean hasCoordinates() {
		// Both values must be set; a NaN passed to setCoordinates counts as unset.
		return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	@Override
	public String toString() {
		return "locationId=" + myLocationId + ", lat=" + myLatitude + ", lon=" + myLongitude + ", force=" + myForceUpdate
				+ ", clientItem=" + clientItem + ", background=" + background;
	}
}
