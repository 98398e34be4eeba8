package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;

/**
 * What the app knows of a location: its server info and the landscape chosen for it. JSON form:
 * {"landscape": "...", "server": {...}} (the location table stores it so). Changes are gathered in
 * requestDelta() and announced by apply() through onChange (a DataEvent carrying the delta).
 */
public class LocationInfo {
	public EventDispatcher<DataEvent> onChange = new EventDispatcher<>();

	private String myId;
	private String myLandscape;
	private ServerLocationInfo myServerInfo = new ServerLocationInfo();
	private LocationInfoDelta myDelta;

	public LocationInfo(String id) {
		// readJson() replaces this id with the server's.
		myId = LocationUtil.normalizeId(id);
	}

	/** Reads the info; false when it has no server node with an id. The id is the server's. */
	public boolean readJson(JSONObject json) {
		JSONObject server = JsonUtil.getObject(json, "server");
		// The id and landscape change only when the server node reads.
		if (server == null || !myServerInfo.readJson(server)) return false;
		myId = myServerInfo.getId();
		myLandscape = JsonUtil.getString(json, "landscape");
		return true;
	}

	public void writeJson(JSONObject json) {
		try {
			// A null landscape is left out of the JSON.
			if (myLandscape != null) json.put("landscape", myLandscape);
			JSONObject server = new JSONObject();
			myServerInfo.writeJson(server);
			json.put("server", server);
		} catch (JSONException e) {
			// org.json throws only for a null key or a non-finite number; it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public String getId() {
		return myId;
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	public String getName() {
		return myServerInfo.getName();
	}

	public String formatTitle() {
		return myServerInfo.getName();
	}

	/** Hours from GMT. */
	public float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public String getLandscape() {
		return myLandscape;
	}

	public void setLandscape(String value) {
		// Setting the same value requests no delta, so apply() sends nothing.
		if (value == null ? myLandscape == null : value.equals(myLandscape)) return;
		myLandscape = value;
		requestDelta().landscape = true;
	}

	/** The landscape shown for the location: its own one, or null for the app's default. */
	public String resolveLandscapeId() {
		return myLandscape;
	}

	public LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/** Sends the pending delta, if any. */
	public void apply() {
		LocationInfoDelta delta = myDelta;
		if (delta == null) return;
		// Cleared before dispatch, so a listener's changes start a new delta.
		myDelta = null;
		onChange.dispatch(new DataEvent("change", delta));
	}

	@Override
	public String toString() {
		return "LocationInfo[" + myId + ", " + myServerInfo.getName() + "]";
	}
}
