/*
 * Holds one named set of unit choices, mapping each aspect such as temperature or pressure to a
 * unit id, plus a pressure level. setUnit, load and setPressureLevel schedule one deferred
 * notification, so several edits made before the Deferrer runs produce one changed dispatch; flush
 * sends it at once. load reads and save writes the same JSON shape: an aspect array of id/unit
 * objects and a pressureLevel object with a value.
 */
package rs.lib.unit;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Localizer;
import rs.lib.thread.DeferredCall;
import rs.lib.util.Require;

public class UnitSystem {
	private String id;
	private String name;
	/**
	 * Aspect id to unit id. The constructor keeps the caller's map, so later setUnit calls change
	 * that map.
	 */
	private HashMap<String, String> units;
	private String pressureLevel = "sea";

	public rs.lib.event.EventDispatcher changed;
	
	private DeferredCall deferredNotify;
	
	/**
	 * Runs later from the Deferrer, by which time changed has been assigned.
	 */
	private Runnable changeListener = new Runnable() {
		@Override
		public void run() {
			changed.dispatch(null);
		}
	};
	
	public UnitSystem(String id, String name, HashMap<String, String> units) {
		this.id = id;
		this.name = name;
		this.units = units;
		
		this.deferredNotify = new DeferredCall(changeListener, "UnitSystem.validate()");
		
		this.changed = new rs.lib.event.EventDispatcher();
	}

	public void setUnit(String aspect, String unit) {
		units.put(aspect, unit);
		deferredNotify.schedule();
	}

	public String getUnit(String aspect) {
		String unit = units.get(aspect);
		// A missing aspect returns null after a warning.
		if(unit == null) Debug.warn("UnitSystem.getUnit(), aspect not found, id="+aspect);
		return unit;
	}

	public boolean load(JSONObject rootJs) throws JSONException {
		if(rootJs == null) return false;
		// Replaces every unit, so aspects absent from the JSON are lost.
		units = new HashMap<String, String>();

		JSONArray aspects = JsonUtil.getArray(rootJs.get("aspect"));
		for(int i = 0, count = aspects.length(); i < count; i++) {
			JSONObject js = aspects.getJSONObject(i);
			String id = JsonUtil.getString(js, "id");
			String unit = JsonUtil.getString(js, "unit");
			units.put(id, unit);
			deferredNotify.schedule();
		}

		pressureLevel = JsonUtil.getString(JsonUtil.getObject(rootJs, "pressureLevel"), "value");
		// With no stored level the default depends on the id: "location" for "russia", "sea"
		// otherwise.
		if(pressureLevel == null) {
			pressureLevel = "sea";
			if("russia".equals(id)) pressureLevel = "location";
		}

		return true;
	}

	public void save(JSONObject rootJs) throws JSONException {
		if(rootJs == null) return;

		JSONArray a = new JSONArray();
		rootJs.put("aspect", a);

		for (String id : units.keySet()) {
			String unit = units.get(id);
			JSONObject jsUnit = new JSONObject();
			JsonUtil.putString(jsUnit, "id", id);
			JsonUtil.putString(jsUnit, "unit", unit);
			a.put(jsUnit);
		}

		JSONObject jsPressure = new JSONObject();
		JsonUtil.putString(jsPressure, "value", pressureLevel);
		rootJs.put("pressureLevel", jsPressure);
	}
	
	public void flush() {
		deferredNotify.flush();
	}

	public String getId () {
		return id;
	}

	public String getDisplayName() {
		if("USA".equals(name) && "en".equals(Localizer.getLanguage(Localizer.getLocale()))) {
			return "Imperial (USA)";
		}
		return name;
	}

	public boolean isShowPlusSign() {
		return Localizer.isRussia() && "c".equals(getUnit("temperature"));
	}

	public void setPressureLevel(String pressureLevel) {
		if(Require.equal(this.pressureLevel, pressureLevel)) return;
		// Listeners run later from the deferred queue, so they see the new value even though it is
		// set after scheduling.
		deferredNotify.schedule();
		this.pressureLevel = pressureLevel;
	}

	public String getPressureLevel() {
		return pressureLevel;
	}

	@Override
	public String toString() {
		String s = "";
		for (String id : units.keySet()) {
			String unit = units.get(id);
			s += id + "=" + unit +"\n";
		}
		s += "pressureLevel="+pressureLevel+"\n";
		s += "showPlusSign=" + isShowPlusSign();
		return s;
	}

}
