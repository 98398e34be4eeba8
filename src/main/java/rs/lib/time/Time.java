package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are milliseconds. A GMT time is a plain epoch time; a local time is the GMT time shifted
 * by the zone's offset in hours (toLocal), so its calendar fields read in UTC give the local
 * clock. NaN stands for "no time".
 */
public class Time {
	/**
	 * Arithmetic on NaN gives no time; test with isNaN() first.
	 */
	public static final long NaN = Long.MIN_VALUE;
	public static final long HOUR = 3600000L;
	public static final long DAY = 24 * HOUR;

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static boolean isNaN(long time) {
		return time == NaN;
	}

	public static long getCurrentGmt() {
		return System.currentTimeMillis();
	}

	public static long toLocal(long gmt, float timeZone) {
		// Zones in fractional hours round to whole ms: 5.75 gives 20,700,000 ms.
		return gmt + Math.round(timeZone * HOUR);
	}

	public static long toGmt(long local, float timeZone) {
		return local - Math.round(timeZone * HOUR);
	}

	/** The local time now in the zone. */
	public static long getLocalTime(float timeZone) {
		return toLocal(getCurrentGmt(), timeZone);
	}

	/** The local time of the start of today in the zone. */
	public static long startOfDay(float timeZone) {
		return trimToDay(getLocalTime(timeZone));
	}

	public static long trimToDay(long time) {
		// floorMod trims times before 1970 down too: -1 gives -86,400,000.
		return time - Math.floorMod(time, DAY);
	}

	/** Whole days from b's day to a's day. */
	public static long getDayDelta(long a, long b) {
		// By calendar day, not by 24 hours: 23:00 to 01:00 of the next day is 1.
		return (trimToDay(a) - trimToDay(b)) / DAY;
	}

	public static long addHours(long time, float hours) {
		return time + Math.round(hours * HOUR);
	}

	public static long toHours(long time) {
		return Math.floorDiv(time, HOUR);
	}

	public static int hourOfDay(long time) {
		// floorMod keeps the hour in 0 to 23 for negative times.
		return (int) (Math.floorMod(time, DAY) / HOUR);
	}

	public static int minuteOfHour(long time) {
		return (int) (Math.floorMod(time, HOUR) / 60000L);
	}

	public static int secondOfMinute(long time) {
		return (int) (Math.floorMod(time, 60000L) / 1000L);
	}

	public static int dayOfYear(long time) {
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_YEAR);
	}

	/** The weekday of a local time, from Sunday (1) to Saturday (7), as Calendar numbers it. */
	public static int getDayOfWeek(long time) {
		return getField(time, Calendar.DAY_OF_WEEK);
	}

	public static int getDayOfMonth(long time) {
		return getField(time, Calendar.DAY_OF_MONTH);
	}

	/** The month of a local time, from January (0). */
	public static int getMonth(long time) {
		return getField(time, Calendar.MONTH);
	}

	private static int getField(long time, int field) {
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(time);
		return c.get(field);
	}

	/** "yyyy-MM-ddTHH:mm:ss" of the time read in UTC. */
	public static String formatTime(long time) {
		return createFormat().format(time);
	}

	/** E.g. "1h 45m 40s". */
	public static String formatDuration(long ms) {
		// Hours are not wrapped at 24; 6,340,000 ms gives "1h 45m 40s". Negative input gives
		// negative parts.
		long s = ms / 1000;
		return (s / 3600) + "h " + (s / 60 % 60) + "m " + (s % 60) + "s";
	}

	/** Reads "yyyy-MM-ddTHH:mm:ss" (an ending "Z" is allowed) as UTC; NaN when it does not parse. */
	public static long parse(String text) {
		if (text == null) return NaN;
		try {
			// The format is lenient by default and ignores trailing text, so an out-of-range field
			// rolls over instead of failing.
			return createFormat().parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) : text).getTime();
		} catch (ParseException e) {
			return NaN;
		}
	}

	private static SimpleDateFormat createFormat() {
		// A new format per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
		// pattern's digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(UTC);
		return format;
	}
}
