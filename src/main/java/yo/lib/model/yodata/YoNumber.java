package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * A weather number; NaN when it is not known.
 */
public class YoNumber {
	public float value = Float.NaN;
	/** The value varies (a variable wind direction). */
	public boolean variable;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public boolean have() {
		return !Float.isNaN(value);
	}

	/** Moves the value toward the other one by the position (0..1). */
	public void interpolate(YoNumber other, float position) {
		// Position 0 keeps this value and 1 takes the other. For example, 10 toward 20 at 0.25
		// gives 12.5. NaN on either side gives NaN.
		value = value + (other.value - value) * position;
	}

	/** Reads the number under the key; NaN when it is missing or not a number. */
	public void readJson(JSONObject json, String key) {
		// The variable flag is not touched by a read.
		value = json == null ? Float.NaN : (float) json.optDouble(key, Double.NaN);
	}
}
