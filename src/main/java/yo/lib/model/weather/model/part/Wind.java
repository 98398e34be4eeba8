/*
 * Fills the three wind numbers from one wind node; each is NaN when its key is missing.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.yodata.YoNumber;

/**
 * Speed and gusts in m/s, direction in degrees.
 */
public class Wind {
	public YoNumber speed = new YoNumber();
	public YoNumber gustsSpeed = new YoNumber();
	public YoNumber direction = new YoNumber();

	public void readJson(JSONObject json) {
		speed.readJson(json, "speed");
		// The JSON key is gust, not gustsSpeed.
		gustsSpeed.readJson(json, "gust");
		direction.readJson(json, "direction");
	}
}
