package yo.lib.model.location.database;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;

import yo.lib.model.location.LocationInfo;

/**
 * LocationInfo to and from the JSON text of the location table's json column. A text that does
 * not parse gives an info without an id, which LocationRepository reports and skips.
 */
public class EntityTypeConverter {
	@TypeConverter
	public static String stringFromLocationInfo(LocationInfo info) {
		if (info == null) return null;
		JSONObject json = new JSONObject();
		info.writeJson(json);
		return json.toString();
	}

	@TypeConverter
	public static LocationInfo locationInfoFromString(String string) {
		// Never returns null, even for a null text, so the @NonNull column always gets an object.
		LocationInfo info = new LocationInfo(null);
		if (string == null) return info;
		try {
			info.readJson(new JSONObject(string));
		} catch (JSONException e) {
			// Logged, not rethrown: the info keeps no id and the row is skipped later.
			Debug.logException(e);
		}
		return info;
	}
}
