package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather text value, e.g. the cloudiness; null when it is not known.
 */
public class YoString {
	public String value;

	public String getValue() {
		return value;
	}

	public void readJson(JSONObject json, String key) {
		// The value is overwritten on each read, so nothing of an earlier read is kept.
		value = JsonUtil.getString(json, key);
	}
}
