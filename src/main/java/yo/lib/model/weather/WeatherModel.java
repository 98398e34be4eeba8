package yo.lib.model.weather;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.Time;
import yo.lib.model.weather.model.part.WeatherLink;

/**
 * The weather the server sent for one request (the "weather" node of the answer). The node is
 * kept as it came, and the cache writes it back to its file.
 */
public abstract class WeatherModel {
	public String providerId;
	public WeatherLink link = new WeatherLink();

	private JSONObject myJson;
	private long myUpdateTime;

	public void readJson(JSONObject json) {
		// Kept as it came so the cache can write the same node back to its file.
		myJson = json;
		providerId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
		link.readJson(JsonUtil.getObject(json, "link"));
		long time = Time.parse(JsonUtil.getString(json, "updateTime"));
		// A missing or unparseable updateTime becomes 0, meaning not known.
		myUpdateTime = Time.isNaN(time) ? 0 : time;
		// Subclasses read their own parts after the common fields are set.
		doReadJson(json);
	}

	protected abstract void doReadJson(JSONObject json);

	/** The "weather" node read, or null. */
	public JSONObject getJson() {
		return myJson;
	}

	/** The GMT time the weather was made for; 0 when not known. */
	public long getUpdateTime() {
		return myUpdateTime;
	}
}
