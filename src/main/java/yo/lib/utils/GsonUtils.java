package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import rs.lib.Debug;

public class GsonUtils {
	/** The value of the JSON text, or null when it does not parse. */
	public static <T> T fromJson(String json, TypeToken<T> type) {
		try {
			// Only a parse failure is logged and turned into null. Any other runtime exception
			// from Gson reaches the caller.
			return new Gson().fromJson(json, type.getType());
		} catch (JsonParseException e) {
			Debug.logException(e);
			return null;
		}
	}
}
