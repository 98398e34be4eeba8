package yo.lib.model.weather;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitSystemManager;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather texts in the user's unit system.
 */
public class WeatherUtil {
	private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private static final String[] DIRECTION_NAMES = {"North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest"};

	/** The temperature, e.g. "12" (withUnit: "12°C"); empty when it is not known. */
	public static String formatTemperature(MomentWeather weather, boolean withUnit) {
		if (!weather.temperature.have()) return "";
		return UnitSystemManager.getInstance().format("temperature", weather.temperature.getValue(), withUnit);
	}

	/** A temperature (°C) in the unit system, e.g. "5" (withUnit: "5°C", else withDegree: "5°"). */
	public static String formatTemperature(float temperature, boolean withUnit, boolean withDegree) {
		String text = UnitSystemManager.getInstance().format("temperature", temperature, withUnit);
		// The degree sign is added only without the unit, since the unit text carries its own
		// sign, e.g. "5°C".
		return withDegree && !withUnit ? text + "\u00B0" : text;
	}

	/**
	 * The compass point the wind blows from (degrees, 0 north): "NE" (abbreviated) or "Northeast",
	 * withDegrees followed by the degrees, "NE 45°".
	 */
	public static String formatWindDirection(float degrees, boolean abbreviated, boolean withDegrees) {
		// Wraps any angle, negatives included, into [0, 360), then rounds to the nearest 45°
		// sector. The % 8 turns the sector from 337.5° up back into N. For example, -30 → 330 →
		// 7.33 → 7, "NW"; 350 → 7.78 → 8 → 0, "N".
		int i = Math.round(((degrees % 360) + 360) % 360 / 45f) % 8;
		String text = Localizer.localize(abbreviated ? DIRECTIONS[i] : DIRECTION_NAMES[i]);
		// The degrees shown are the value given, not wrapped: 405 gives "NE 405°".
		return withDegrees ? text + " " + Math.round(degrees) + "\u00B0" : text;
	}
}
