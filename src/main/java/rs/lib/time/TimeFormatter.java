package rs.lib.time;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.Platform;

/**
 * Writes a local time (see Time) as a clock time, in 24 or 12 hours as the user's clock format
 * says (TimeSettings, else the device's setting).
 */
public class TimeFormatter {
	public boolean is24Hours() {
		String format = TimeSettings.getFormat();
		// A setting of "24" means 24 hours; any other value set means 12 hours.
		return format != null ? "24".equals(format) : DateFormat.is24HourFormat(Platform.getInstance().getContext());
	}

	/** "14:05", "2:05"; with seconds "14:05:09"; withSuffix adds the 12-hour clock's "PM". */
	public String formatTime(long localTime, boolean withSeconds, boolean withSuffix) {
		String pattern = (is24Hours() ? "H:mm" : "h:mm") + (withSeconds ? ":ss" : "");
		String text = format(pattern, localTime);
		String suffix = withSuffix ? formatTimeSuffix(localTime) : "";
		// No suffix, no trailing space.
		return suffix.isEmpty() ? text : text + " " + suffix;
	}

	/** "AM" or "PM" on the 12-hour clock; empty on the 24-hour clock. */
	public String formatTimeSuffix(long localTime) {
		return is24Hours() ? "" : format("a", localTime);
	}

	private static String format(String pattern, long localTime) {
		// UTC, so a local time's fields print as they stand; the device's locale, not the app's
		// language, gives "AM" and "PM".
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(localTime);
	}
}
