package rs.lib.util;

import java.util.Locale;

public class IconIndex {
	/** The icon number as used in drawable names: 1 gives "01". */
	public static String format(int index) {
		// At least two digits: 100 stays "100", and -1 gives "-1".
		return String.format(Locale.US, "%02d", index);
	}
}
