package yo.lib.model.location;

/**
 * Location ids are GeoNames ids with the "gn:" prefix, e.g. "gn:2640729".
 */
public class LocationUtil {
	public static final String GEONAMES_PREFIX = "gn:";

	/** A bare GeoNames number gets the "gn:" prefix; other ids (and null) stay as they are. */
	public static String normalizeId(String id) {
		if (id == null || id.isEmpty()) return id;
		// Digits only: "2640729" becomes "gn:2640729"; an empty string and any id holding a
		// non-digit are returned unchanged.
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) return id;
		}
		return GEONAMES_PREFIX + id;
	}
}
