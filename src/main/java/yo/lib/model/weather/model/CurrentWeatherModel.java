/*
 * Keeps the current weather as one MomentWeather, refilled in place from each JSON node read.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import yo.lib.model.weather.WeatherModel;

public class CurrentWeatherModel extends WeatherModel {
	public MomentWeather weather = new MomentWeather();

	@Override
	protected void doReadJson(JSONObject json) {
		weather.readJson(json);
	}
}
