package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The weather provider's page for the location.
 */
public class WeatherLink {
	private String myUrl;

	public String getUrl() {
		return myUrl;
	}

	public void readJson(JSONObject json) {
		// Each read replaces the stored url with whatever the node gives.
		myUrl = JsonUtil.getString(json, "url");
	}
}
