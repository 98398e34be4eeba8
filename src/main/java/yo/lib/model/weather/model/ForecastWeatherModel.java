/*
 * Parses a forecast node into a fresh list of WeatherPoints, each linked to the next, plus the
 * time the forecast ends.
 */
package yo.lib.model.weather.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.Debug;
import rs.lib.json.JsonUtil;
import rs.lib.time.Time;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherModel;

/**
 * A forecast: its intervals in time order (points, each linked to the next) and the end of the
 * forecast (finish, GMT ms; 0 when not known).
 */
public class ForecastWeatherModel extends WeatherModel {
	public ArrayList<WeatherPoint> points = new ArrayList<WeatherPoint>();
	public long finish;

	@Override
	protected void doReadJson(JSONObject json) {
		// A new list on each read, so points from an earlier read are dropped rather than added
		// to.
		points = new ArrayList<WeatherPoint>();
		long time = Time.parse(JsonUtil.getString(json, "finish"));
		finish = Time.isNaN(time) ? 0 : time;
		JSONArray intervals = json == null ? null : json.optJSONArray("intervals");
		// Without an intervals array the list stays empty, though finish has already been set.
		if (intervals == null) return;
		WeatherPoint previous = null;
		for (int i = 0; i < intervals.length(); i++) {
			JSONObject node = intervals.optJSONObject(i);
			String startText = JsonUtil.getString(node, "start");
			long start = Time.parse(startText);
			long end = Time.parse(JsonUtil.getString(node, "end"));
			// An interval whose start or end does not parse is logged and skipped; previous still
			// holds the last good point, so the links pass over the bad one.
			if (Time.isNaN(start) || Time.isNaN(end)) {
				Debug.error("ForecastWeatherModel, bad interval " + node);
				continue;
			}
			// Keeps the raw start text next to the parsed start time.
			WeatherPoint point = new WeatherPoint(start, end, startText);
			point.getWeather().readJson(node);
			if (previous != null) previous.setNext(point);
			points.add(point);
			previous = point;
		}
	}
}
