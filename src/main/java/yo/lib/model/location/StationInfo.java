package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station (e.g. an airport's ICAO code and name) that reports the current weather.
 */
public class StationInfo {
	private final String myId;
	private final String myName;

	public StationInfo(String id, String name) {
		myId = id;
		myName = name;
	}

	/** null for a null node or a node without an id. */
	public static StationInfo fromJson(JSONObject json) {
		String id = JsonUtil.getString(json, "id");
		if (id == null) return null;
		return new StationInfo(id, JsonUtil.getString(json, "name"));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", myId);
			// A null name is left out, and fromJson reads the missing key back as null.
			if (myName != null) json.put("name", myName);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StationInfo)) return false;
		StationInfo s = (StationInfo) o;
		// equals and hashCode need a non-null id; fromJson only builds stations that have one.
		return myId.equals(s.myId) && (myName == null ? s.myName == null : myName.equals(s.myName));
	}

	@Override
	public int hashCode() {
		// Hashing the id alone agrees with equals, which also requires equal ids.
		return myId.hashCode();
	}

	@Override
	public String toString() {
		return myId + " " + myName;
	}
}
