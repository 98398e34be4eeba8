/*
 * Reads and writes the daydream options in the current profile's JSON, under a "dream" object that
 * holds a nested "sound" object. Readers pass create=false and writers pass create=true, so
 * missing objects are created before a value is set. Every setter then invalidates the current
 * settings so the change is picked up.
 */
package yo.daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.prefs.AppSettings;

public class DreamSettings {
	
	public static float getVolume() {
		// The 0.0f passed here is the fallback used when no stored volume is found.
		return JsonUtil.getFloat(getSoundSettings(false), "volume", 0.0f);
	}
	
	public static void setVolume(float volume) {
		JsonUtil.setFloat(
				getSoundSettings(true), 
				"volume", 
				volume);
		AppSettings.getCurrent().invalidate();
	}
	
	public static void setFullscreen(boolean isFullscreen) {
		JsonUtil.setBoolean(
				getDreamSettings(true),
				"fullscreen", 
				isFullscreen);
		AppSettings.getCurrent().invalidate();
	}
	
	public static boolean isFullscreen() {
		return JsonUtil.getBoolean(getDreamSettings(false), "fullscreen", false);
	}
	
	public static void setNightMode(boolean isNightMode) {
		JsonUtil.setBoolean(
				getDreamSettings(true),
				"nightMode", 
				isNightMode);
		AppSettings.getCurrent().invalidate();
	}
	
	public static boolean isNightMode() {
		return JsonUtil.getBoolean(getDreamSettings(false), "nightMode", false);
	}
	
	private static JSONObject getSoundSettings(boolean create) {
		return JsonUtil.getObject(getDreamSettings(create), "sound", create);
	}

	private static JSONObject getDreamSettings(boolean create) {
		return JsonUtil.getObject(
				AppSettings.getProfile(create).getJson(),
				"dream", 
				create);
	}
}
