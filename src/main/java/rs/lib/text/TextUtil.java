package rs.lib.text;

public class TextUtil {
	/** "true" or "false". */
	public static String formatBoolean(boolean value) {
		return value ? "true" : "false";
	}
}
