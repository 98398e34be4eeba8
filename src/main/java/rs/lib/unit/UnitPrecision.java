package rs.lib.unit;

/**
 * How many decimals a value of an aspect shows in a unit.
 */
public class UnitPrecision {
	public int precisionFor(String aspect, String unit) {
		if ("temperature".equals(aspect)) return 1;
		// Inches of mercury need two decimals for both pressure aspects; otherwise pressure is
		// whole and its trend shows one decimal.
		if ("pressure".equals(aspect) || "pressure_trend".equals(aspect)) {
			if ("in".equals(unit)) return 2;
			return "pressure_trend".equals(aspect) ? 1 : 0;
		}
		if ("distance".equals(aspect)) return "m".equals(unit) ? 0 : 1;
		if ("rain_rate".equals(aspect)) return "in".equals(unit) ? 2 : 1;
		// Any other aspect, wind_speed included, shows whole numbers.
		return 0;
	}
}
