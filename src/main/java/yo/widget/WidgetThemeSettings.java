package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The widgets' theme: its kind (0 light, 1 dark, 2 custom, 3 dark with colour icons; see
 * WidgetThemeController), the background colour and alpha (0..1), the text colour and the
 * weather icon set ("shape", "color", "colorBright"). A new one is the dark theme. WidgetManager
 * keeps it in the settings profile.
 */
public class WidgetThemeSettings {
	public int kind = 1;
	public int backgroundColor = 0xff02192e;
	public int textColor = 0xffffffff;
	/**
	 * The alpha is kept in 0..1, not 0..255, and nothing here clamps a value that is set or read.
	 */
	private float myBackgroundAlpha = 0.4f;
	private String myIconTheme = "shape";

	public float getBackgroundAlpha() {
		return myBackgroundAlpha;
	}

	public void setBackgroundAlpha(float alpha) {
		myBackgroundAlpha = alpha;
	}

	public String getIconTheme() {
		return myIconTheme;
	}

	public void setIconTheme(String iconTheme) {
		myIconTheme = iconTheme;
	}

	/** Reads the values the JSON holds (none when it is null). */
	public void readJson(JSONObject json) {
		if (json == null) return;
		// Each key missing from the JSON keeps the current value, so reading a partial object into
		// a new instance keeps the dark defaults.
		kind = json.optInt("kind", kind);
		backgroundColor = json.optInt("backgroundColor", backgroundColor);
		textColor = json.optInt("textColor", textColor);
		myBackgroundAlpha = JsonUtil.getFloat(json, "backgroundAlpha", myBackgroundAlpha);
		myIconTheme = json.optString("iconTheme", myIconTheme);
	}

	public void writeJson(JSONObject json) {
		// Writes every field, defaults included, under the same keys readJson reads.
		JsonUtil.setInt(json, "kind", kind);
		JsonUtil.setInt(json, "backgroundColor", backgroundColor);
		JsonUtil.setInt(json, "textColor", textColor);
		JsonUtil.setFloat(json, "backgroundAlpha", myBackgroundAlpha);
		JsonUtil.putString(json, "iconTheme", myIconTheme);
	}
}
