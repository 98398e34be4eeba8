package rs.lib.unit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units the user may choose for each aspect (UnitAspects), each with the UnitGroups group it
 * converts in. Every unit of the built-in systems is among them.
 */
public class UnitRegistry {
	private static UnitRegistry instance;

	/**
	 * Aspects are unordered; each aspect's own units map keeps the offer order.
	 */
	private final Map<String, Map<String, Object>> aspects = new HashMap<>();

	private UnitRegistry() {
		put("temperature", "temperature", "c", "f");
		put("wind_speed", "speed", "mps", "kph", "mph");
		put("pressure", "pressure", "mbar", "hpa", "mm", "in");
		put("distance", "length", "m", "km", "mile");
		// Rain uses the length group, so "mm" and "in" convert as distances here, not as mercury.
		put("rain_rate", "length", "mm", "in");
	}

	private void put(String aspect, String group, String... units) {
		Map<String, Object> map = new LinkedHashMap<>();
		// A repeated unit would keep a single entry in its first position.
		for (String unit : units) map.put(unit, group);
		aspects.put(aspect, map);
	}

	public static UnitRegistry getInstance() {
		if (instance == null) instance = new UnitRegistry();
		return instance;
	}

	/** The units of the aspect (unit id to its group), in the order they are offered. */
	public Map<String, Object> getUnits(String aspect) {
		// Null for "pressureLevel" and any unknown aspect, as no units are registered for them.
		return aspects.get(aspect);
	}
}
