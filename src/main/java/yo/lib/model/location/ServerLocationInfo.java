/*
 * Holds a location server node in two forms: a copy of the raw JSON and the fields parsed from it.
 * readJson replaces both and clears the invalid flag. writeJson writes the raw copy back, taking
 * only the provider ids and the station from the fields, so keys this class does not parse survive
 * a round trip. After a read, only the three setters change fields, and each one marks the info
 * invalid only when the value differs.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.json.JsonUtil;
import rs.lib.util.Require;

/**
 * The location as the location server describes it (the "server" node of a location info), plus
 * the weather providers and station the weather server chose for it. The setters mark it invalid
 * when a value changes; apply() makes it valid again.
 */
public class ServerLocationInfo {
	/** A photo landscape near the location ("landscapes" items). */
	public static class LandscapeItem {
		public String shortId;
		public String name;
	}

	/**
	 * Starts empty, so writeJson before any readJson writes only the provider and station keys
	 * that are set.
	 */
	private JSONObject myJson = new JSONObject();
	private String myId;
	private String myName;
	private String myCountry;
	private String myCityId;
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private float myTimeZone;
	private LandscapeItem[] myLandscapeItems;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	private boolean myIsInvalid;

	/** Reads the server node; false when it has no id. */
	public boolean readJson(JSONObject json) {
		try {
			// Parsing the text gives a separate object, so later edits to the caller's node do not
			// reach myJson.
			myJson = new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// normalizeId turns a bare "2640729" into "gn:2640729", so ids compare equal whether or
		// not the server sent the prefix.
		myId = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
		myName = JsonUtil.getString(json, "name");
		myCountry = JsonUtil.getString(json, "country");
		myCityId = LocationUtil.normalizeId(JsonUtil.getString(json, "city_id"));
		myLatitude = parseFloat(JsonUtil.getString(json, "latitude"));
		myLongitude = parseFloat(JsonUtil.getString(json, "longitude"));
		myTimeZone = parseTimeZone(JsonUtil.getString(json, "e_time_zone"));
		myLandscapeItems = readLandscapeItems(json.optJSONArray("landscapes"));
		myCurrentProviderId = JsonUtil.getString(json, "current_provider");
		myForecastProviderId = JsonUtil.getString(json, "forecast_provider");
		myStationInfo = StationInfo.fromJson(JsonUtil.getObject(json, "station"));
		// A fresh read drops any pending setter changes. The fields are replaced even when the
		// result is false for a missing id.
		myIsInvalid = false;
		return myId != null;
	}

	public void writeJson(JSONObject json) {
		try {
			// The puts below take values from this copy, so nested objects in the target are not
			// shared with myJson.
			JSONObject source = new JSONObject(myJson.toString());
			for (java.util.Iterator<String> it = source.keys(); it.hasNext(); ) {
				String key = it.next();
				json.put(key, source.get(key));
			}
			// These keys are removed first, so a provider or station that was set to null leaves
			// no stale key from the read node.
			json.remove("current_provider");
			json.remove("forecast_provider");
			json.remove("station");
			if (myCurrentProviderId != null) json.put("current_provider", myCurrentProviderId);
			if (myForecastProviderId != null) json.put("forecast_provider", myForecastProviderId);
			if (myStationInfo != null) json.put("station", myStationInfo.toJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static LandscapeItem[] readLandscapeItems(JSONArray array) {
		if (array == null) return null;
		LandscapeItem[] items = new LandscapeItem[array.length()];
		for (int i = 0; i < items.length; i++) {
			JSONObject node = array.optJSONObject(i);
			LandscapeItem item = new LandscapeItem();
			item.shortId = JsonUtil.getString(node, "id");
			item.name = JsonUtil.getString(node, "name");
			items[i] = item;
		}
		return items;
	}

	private static float parseFloat(String s) {
		// NaN, like the field defaults, marks a missing coordinate, which DayModel and MomentModel
		// check with isNaN before use.
		if (s == null) return Float.NaN;
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			Debug.warn("ServerLocationInfo, bad number " + s);
			return Float.NaN;
		}
	}

	/** "+01:00", "01:00", "-05:30" give 1, 1, -5.5 (hours); missing or bad text gives 0. */
	static float parseTimeZone(String s) {
		if (s == null || s.isEmpty()) return 0;
		float sign = 1;
		// The sign is stripped before the split. "-05:30" gives parts "05" and "30", so hours are
		// 5 + 30/60 = 5.5, and the sign makes it -5.5.
		if (s.charAt(0) == '+' || s.charAt(0) == '-') {
			if (s.charAt(0) == '-') sign = -1;
			s = s.substring(1);
		}
		String[] parts = s.split(":");
		try {
			float hours = Integer.parseInt(parts[0]);
			if (parts.length > 1) hours += Integer.parseInt(parts[1]) / 60f;
			return sign * hours;
		} catch (NumberFormatException e) {
			Debug.warn("ServerLocationInfo, bad time zone " + s);
			return 0;
		}
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public String getCountry() {
		return myCountry;
	}

	/** The city of a district, normalized; null for a place that is not a district. */
	public String getCityId() {
		return myCityId;
	}

	public boolean isDistrict() {
		return myCityId != null;
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	/** Hours from GMT. */
	public float getTimeZone() {
		return myTimeZone;
	}

	public LandscapeItem[] getLandscapeItems() {
		return myLandscapeItems;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		// A value that Require.equal finds equal returns early and leaves the invalid flag as it
		// was.
		if (Require.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		if (Require.equal(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		// StationInfo.equals compares both id and name, so the same id with a new name still
		// counts as a change.
		if (Require.equal(myStationInfo, value)) return;
		myStationInfo = value;
		myIsInvalid = true;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void apply() {
		// Only the flag is cleared; the setters have already stored the values.
		myIsInvalid = false;
	}

	@Override
	public String toString() {
		return myId + " " + myName;
	}
}
