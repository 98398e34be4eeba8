package rs.lib.unit;

import java.util.HashMap;
import java.util.Map;

/**
 * The symbol written after a value in a unit.
 */
public class UnitSymbols {
	/**
	 * Keyed by unit id alone, so "mm" and "in" show one symbol in every group.
	 */
	private static final Map<String, String> symbols = new HashMap<>();

	static {
		symbols.put("c", "\u00B0C");
		symbols.put("f", "\u00B0F");
		symbols.put("mps", "m/s");
		symbols.put("kph", "km/h");
		symbols.put("mph", "mph");
		symbols.put("mbar", "mbar");
		symbols.put("hpa", "hPa");
		symbols.put("mm", "mm");
		// Inches take a double quote mark, for rain as well as for pressure.
		symbols.put("in", "\"");
		symbols.put("m", "m");
		symbols.put("km", "km");
		symbols.put("cm", "cm");
		symbols.put("mile", "mi");
	}

	/** The symbol, or the unit id itself when it has none. */
	public static String getSymbol(String unit) {
		String symbol = symbols.get(unit);
		// An id without an entry, such as "pressureLevel", is printed as it is.
		return symbol != null ? symbol : unit;
	}
}
