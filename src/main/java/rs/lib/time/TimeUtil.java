package rs.lib.time;

import java.util.Locale;

/**
 * Time texts: dates from their parts, time zones as "GMT+hh:mm".
 */
public class TimeUtil {
	/** Minutes the app's clock runs ahead of the zone's (a debug setting; none by default). */
	public static int timeShiftMinutes = 0;

	public static int getTimeShiftMinutes() {
		return timeShiftMinutes;
	}

	/** "Mon, March 5" in English, "Mon, 5 March" in other languages. */
	public static String formatDate(String weekday, String month, String day, String language) {
		// Only the exact code "en" puts the month first; anything else, null included, puts the
		// day first.
		return weekday + ", " + ("en".equals(language) ? month + " " + day : day + " " + month);
	}

	/** 2.5 hours gives "GMT+02:30", -3 gives "GMT-03:00". */
	public static String formatTimeZone(float hours) {
		// Rounded to whole minutes with the sign dropped: 2.5 gives 150, printed 02:30; -0.25
		// gives 15, printed -00:15.
		int minutes = Math.round(Math.abs(hours) * 60);
		// Locale.US keeps ASCII digits whatever the default locale is.
		return String.format(Locale.US, "GMT%s%02d:%02d", hours < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}
}
