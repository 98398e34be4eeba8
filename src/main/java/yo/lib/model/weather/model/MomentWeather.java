package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.weather.model.part.Sky;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.yodata.YoNumber;

/**
 * The weather at one moment: temperature (C), sky, wind, pressure (mbar), humidity (%).
 */
public class MomentWeather {
	/** Around now the current weather is shown instead of the forecast, for this many hours. */
	public static final float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 2f;

	/** Set when the weather was read. */
	public boolean have;
	public YoNumber temperature = new YoNumber();
	public Sky sky = new Sky();
	public Wind wind = new Wind();
	public YoNumber pressure = new YoNumber();
	public YoNumber humidity = new YoNumber();
	/** The weather was taken from data past its max-age (MomentModel sets it). */
	public boolean expired;

	public boolean isExpired() {
		return expired;
	}

	/** Reads a current weather node or a forecast interval; a null node leaves no weather. */
	public void readJson(JSONObject json) {
		// have only tells whether a node was given. Each read overwrites every field, so keys
		// missing from the node leave NaN or null, not older values.
		have = json != null;
		temperature.readJson(json, "temperature");
		sky.readJson(JsonUtil.getObject(json, "sky"));
		wind.readJson(JsonUtil.getObject(json, "wind"));
		pressure.readJson(json, "pressure");
		humidity.readJson(json, "humidity");
	}
}
