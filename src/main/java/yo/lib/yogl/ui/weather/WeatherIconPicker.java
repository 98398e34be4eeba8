package yo.lib.yogl.ui.weather;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Picks the weather icon (its number, as in the "weather_icons_..._NN" pictures) for a weather:
 * thunderstorm first, then precipitation by kind and intensity, else the clouds, by day or night;
 * -1 when there is no weather.
 */
public class WeatherIconPicker {
	public static final int CLEAR = 1;
	public static final int CLEAR_NIGHT = 2;
	public static final int FAIR = 3;
	public static final int FAIR_NIGHT = 4;
	public static final int PARTLY_CLOUDY = 5;
	public static final int PARTLY_CLOUDY_NIGHT = 6;
	public static final int MOSTLY_CLOUDY = 7;
	public static final int MOSTLY_CLOUDY_NIGHT = 8;
	public static final int OVERCAST = 9;
	public static final int LIGHT_RAIN = 10;
	public static final int RAIN = 11;
	public static final int INTENSE_RAIN = 12;
	public static final int LIGHT_SNOW = 13;
	public static final int SNOW = 14;
	public static final int INTENSE_SNOW = 15;
	public static final int HAIL = 16;
	public static final int THUNDERSTORM = 17;

	public int pickForDayTime(MomentWeather weather, boolean isNight) {
		if (weather == null || !weather.have) return -1;
		// A thunderstorm wins over any precipitation, and hail wins over rain and snow.
		if (weather.sky.thunderstorm.have()) return THUNDERSTORM;
		Precipitation precipitation = weather.sky.precipitation;
		if (precipitation.isHail()) return HAIL;
		if (precipitation.isRain()) return byIntensity(precipitation.intensity, LIGHT_RAIN);
		if (precipitation.isSnow()) return byIntensity(precipitation.intensity, LIGHT_SNOW);
		String clouds = weather.sky.clouds.getValue();
		// Clouds that are not known give no icon. An unlisted value draws as overcast.
		if (clouds == null) return -1;
		int icon;
		// Overcast has no night form, so the default returns before the night shift below.
		switch (clouds) {
			case "clear": icon = CLEAR; break;
			case "fair": icon = FAIR; break;
			case "partlyCloudy": icon = PARTLY_CLOUDY; break;
			case "mostlyCloudy": icon = MOSTLY_CLOUDY; break;
			default: return OVERCAST;
		}
		// each day icon is followed by its night form
		return isNight ? icon + 1 : icon;
	}

	/** light, regular and intense follow each other from the light icon. */
	private static int byIntensity(String intensity, int lightIcon) {
		if ("light".equals(intensity)) return lightIcon;
		// e.g. rain gives light 10, regular 11 and intense 12. Any other intensity, null included,
		// counts as regular.
		if ("intense".equals(intensity)) return lightIcon + 2;
		return lightIcon + 1;
	}

	public void dispose() {
	}
}
