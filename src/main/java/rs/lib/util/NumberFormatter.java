package rs.lib.util;

/**
 * Numbers as text with a fixed count of decimals, rounded half up, with a "." separator.
 */
public class NumberFormatter {
	public static String format(float value, int precision) {
		// Float.toString keeps 2.675f as "2.675", which rounds to 2.68; NaN and infinities throw
		// NumberFormatException.
		return new java.math.BigDecimal(Float.toString(value)).setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString();
	}
}
