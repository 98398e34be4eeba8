package rs.lib.time;

/**
 * The user's clock format (e.g. "12" or "24" hours).
 */
public class TimeSettings {
	/**
	 * Null until setFormat is first called; shared by the whole process.
	 */
	private static String format;

	public static void setFormat(String value) {
		format = value;
	}

	public static String getFormat() {
		return format;
	}
}
