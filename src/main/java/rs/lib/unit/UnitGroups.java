package rs.lib.unit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Units grouped by quantity. In each group one unit is the base ("base"); every other unit maps to
 * its Conversion to and from the base. A unit may stand in several groups ("mm" is a length and a
 * pressure in mm of mercury, "in" a length and a pressure in inches of mercury); getGroups lists
 * them in the order below, lengths before pressures.
 */
public class UnitGroups {
	public static class Conversion {
		private final double factor;
		private final double offset;

		/** base = value * factor + offset */
		Conversion(double factor, double offset) {
			this.factor = factor;
			this.offset = offset;
		}

		public double toBase(float value) {
			// Fahrenheit example: 212 * 5/9 + (-32 * 5/9) = 117.78 - 17.78 = 100 c.
			return value * factor + offset;
		}

		public double fromBase(float value) {
			// Inverse of toBase: 100 c gives (100 + 17.78) / (5/9) = 212 f.
			return (value - offset) / factor;
		}
	}

	private static UnitGroups instance;

	/**
	 * Insertion order is kept, which is why getGroups reports "length" before "pressure".
	 */
	private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();

	private UnitGroups() {
		Map<String, Object> g = group("temperature", "c");
		// An offset of -32 * 5/9 makes 32 f land on 0 c.
		g.put("f", new Conversion(5.0 / 9.0, -32.0 * 5.0 / 9.0));

		g = group("speed", "mps");
		g.put("kph", new Conversion(1 / 3.6, 0));
		g.put("mph", new Conversion(0.44704, 0));

		g = group("length", "m");
		g.put("km", new Conversion(1000, 0));
		g.put("mile", new Conversion(1609.344, 0));
		g.put("cm", new Conversion(0.01, 0));
		g.put("mm", new Conversion(0.001, 0));
		g.put("in", new Conversion(0.0254, 0));

		g = group("pressure", "mbar");
		g.put("hpa", new Conversion(1, 0));
		// Here "mm" and "in" are mercury columns; the same keys under "length" are distances.
		g.put("mm", new Conversion(1.333224, 0));
		g.put("in", new Conversion(33.8639, 0));
	}

	private Map<String, Object> group(String name, String base) {
		Map<String, Object> units = new LinkedHashMap<>();
		// The base maps to the string "base", not a Conversion, so check the type before casting.
		units.put(base, "base");
		groups.put(name, units);
		return units;
	}

	public static UnitGroups getInstance() {
		// Built on the first call and kept for the process.
		if (instance == null) instance = new UnitGroups();
		return instance;
	}

	/** The groups the unit belongs to, or null for an unknown unit. */
	public List<String> getGroups(String unit) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> e : groups.entrySet()) {
			if (e.getValue().containsKey(unit)) result.add(e.getKey());
		}
		// No match gives null, not an empty list, so callers test for null.
		return result.isEmpty() ? null : result;
	}

	public Map<String, Object> getGroupUnits(String group) {
		// Null for an unknown group; otherwise the map held here, not a copy.
		return groups.get(group);
	}
}
