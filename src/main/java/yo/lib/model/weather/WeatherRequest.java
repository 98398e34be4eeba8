package yo.lib.model.weather;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;

/**
 * A weather request: the location, "current" or "forecast", and the provider the user chose
 * (null: the server chooses).
 */
public class WeatherRequest {
	/**
	 * When set, WeatherLoadTask downloads without asking the cache.
	 */
	public boolean ignoreLocalCache;
	public boolean ignoreServerCache;
	/** Started by a background job. */
	public boolean background;
	/** Who asked, for logs. */
	public String clientItem;

	private final String myLocationId;
	private final String myRequestId;
	private final String myProviderId;
	private String myStationId;

	public WeatherRequest(String locationId, String requestId, String providerId) {
		myLocationId = locationId;
		myRequestId = requestId;
		myProviderId = providerId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public String getProviderId() {
		return myProviderId;
	}

	/** The station the user chose, or null. */
	public String getStationId() {
		return myStationId;
	}

	public void setStationId(String stationId) {
		myStationId = stationId;
	}

	/**
	 * The provider whose weather answers this request: the chosen one, else the one the server
	 * chose last time for the location (kept in its ServerLocationInfo); null when not known.
	 */
	public String resolveServerProviderId() {
		// A provider the user chose always wins.
		if (myProviderId != null) return myProviderId;
		LocationInfo info = LocationInfoCollection.geti().get(myLocationId);
		// A location not yet in the collection has no remembered provider.
		if (info == null) return null;
		ServerLocationInfo serverInfo = info.getServerInfo();
		if ("current".equals(myRequestId)) return serverInfo.getCurrentProviderId();
		if ("forecast".equals(myRequestId)) return serverInfo.getForecastProviderId();
		// Any request id other than "current" or "forecast" has no remembered provider.
		return null;
	}

	@Override
	public String toString() {
		return "locationId=" + myLocationId + ", requestId=" + myRequestId + ", providerId=" + myProviderId
				+ ", clientItem=" + clientItem + ", background=" + background;
	}
}
