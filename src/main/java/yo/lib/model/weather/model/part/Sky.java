package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.yodata.YoString;

/**
 * clouds: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast".
 */
public class Sky {
	public YoString clouds = new YoString();
	public Precipitation precipitation = new Precipitation();
	public Thunderstorm thunderstorm = new Thunderstorm();

	public boolean isOvercast() {
		return "overcast".equals(clouds.getValue());
	}

	/** How far the sky is from clear toward overcast: 0 up to partly cloudy, 0.5 mostly cloudy, 1 overcast. */
	public float getOvercastTransitionPhase() {
		String value = clouds.getValue();
		// An unknown (null) cloudiness also gives 0, like clear.
		if ("overcast".equals(value)) return 1;
		if ("mostlyCloudy".equals(value)) return 0.5f;
		return 0;
	}

	public void readJson(JSONObject json) {
		clouds.readJson(json, "clouds");
		precipitation.readJson(JsonUtil.getObject(json, "precipitation"));
		// A missing node or key reads as no thunderstorm.
		thunderstorm.value = json != null && json.optBoolean("thunderstorm", false);
	}
}
