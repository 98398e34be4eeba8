package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * mode "no", "rain", "snow" or "hail"; intensity "light", "regular" or "intense"; probability
 * 0..1, NaN when not known.
 */
public class Precipitation {
	public String mode;
	public String intensity;
	public float probability = Float.NaN;

	public boolean have() {
		// A missing mode (null) and "no" both mean no precipitation.
		return mode != null && !"no".equals(mode);
	}

	public boolean isRain() {
		return "rain".equals(mode);
	}

	public boolean isSnow() {
		return "snow".equals(mode);
	}

	public boolean isHail() {
		return "hail".equals(mode);
	}

	public void readJson(JSONObject json) {
		mode = JsonUtil.getString(json, "mode");
		intensity = JsonUtil.getString(json, "intensity");
		// A null node, or a missing or non-numeric probability, gives NaN.
		probability = json == null ? Float.NaN : (float) json.optDouble("probability", Double.NaN);
	}
}
