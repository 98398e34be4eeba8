package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading and writing JSON values. A missing object or key reads as null; numbers are read from
 * the value's text and throw NumberFormatException when it is not a number.
 */
public class JsonUtil {
	public static JSONObject getObject(JSONObject json, String key) {
		// optJSONObject also gives null when the value is not an object.
		return json == null ? null : json.optJSONObject(key);
	}

	/** The object under the key; with create, a missing one is added. */
	public static JSONObject getObject(JSONObject json, String key, boolean create) {
		return create ? getOrCreateJson(json, key) : getObject(json, key);
	}

	public static JSONObject getOrCreateJson(JSONObject json, String key) {
		// A value that is not an object is replaced by a new empty one.
		JSONObject result = json.optJSONObject(key);
		if (result == null) {
			result = new JSONObject();
			put(json, key, result);
		}
		return result;
	}

	/** The value as an array: an array as it is, a single value as an array of one. */
	public static JSONArray getArray(Object value) {
		if (value instanceof JSONArray) return (JSONArray) value;
		JSONArray result = new JSONArray();
		// Null and JSONObject.NULL give an empty array, not [null].
		if (value != null && value != JSONObject.NULL) result.put(value);
		return result;
	}

	public static String getString(JSONObject json, String key) {
		// Both has and isNull are checked, so a JSON null reads as null, not "null".
		if (json == null || !json.has(key) || json.isNull(key)) return null;
		return json.optString(key);
	}

	public static int getInt(JSONObject json, String key) {
		// A missing key reads as "null" here and throws NumberFormatException; "1.5" throws too.
		return Integer.parseInt(String.valueOf(getString(json, key)));
	}

	public static float getFloat(JSONObject json, String key) {
		return Float.parseFloat(String.valueOf(getString(json, key)));
	}

	/** The number under the key, or the default when the object or the key is missing. */
	public static float getFloat(JSONObject json, String key, float defaultValue) {
		// Only a missing or null key gets the default; a non-numeric value still throws.
		return getString(json, key) == null ? defaultValue : getFloat(json, key);
	}

	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		// optBoolean reads true or "true" as true and anything else as false.
		return getString(json, key) == null ? defaultValue : json.optBoolean(key);
	}

	public static void setFloat(JSONObject json, String key, float value) {
		put(json, key, value);
	}

	public static void setBoolean(JSONObject json, String key, boolean value) {
		put(json, key, value);
	}

	public static void putString(JSONObject json, String key, String value) {
		put(json, key, value);
	}

	public static void setInt(JSONObject json, String key, int value) {
		put(json, key, value);
	}

	public static void setDouble(JSONObject json, String key, double value) {
		put(json, key, value);
	}

	/**
	 * Unchecked: a JSONException from put, such as for NaN, becomes an IllegalArgumentException.
	 */
	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Throws when a value of the object is null (getString would read it as "null"). */
	public static void verify(JSONObject json) throws JSONException {
		for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (json.isNull(key)) throw new JSONException("Null value, key=" + key);
		}
	}
}
