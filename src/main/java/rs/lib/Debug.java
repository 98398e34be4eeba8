package rs.lib;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.log.LogService;
import rs.lib.util.Require;

/**
 * The app's log and debug switches. Every line goes to android.util.Log, to the recent-lines
 * buffer (getLog()) and to LogService's listeners. Errors are reported to Crashlytics while
 * reportErrors is on; getSignal() dispatches each reported error message (a DataEvent).
 */
public class Debug {
	private static final String TAG = "rs";
	private static final int LOG_BUFFER_LINES = 100;

	/** The debug build flag; the host sets it. */
	public static boolean isDebug = false;
	public static boolean beta = false;
	public static boolean betaLog = false;
	public static boolean verbose = false;
	public static boolean traceEnabled = false;
	public static boolean profiling = false;
	public static boolean assertsEnabled = false;
	/** DeferredCall rethrows a callback's exception instead of reporting it. */
	public static boolean forceRethrow = false;
	public static boolean isTest = false;
	public static boolean reportErrors = true;
	public static boolean reportWarnings = true;
	public static boolean sendAnalytics = true;
	public static boolean logLocation = false;
	public static boolean logWeather = false;
	public static boolean logLandscape = false;
	public static boolean logMemory = false;
	/** Slows (greater than 1) or speeds up timed animations. */
	public static float timeScale = 1f;

	private static final Signal<Event> signal = new Signal<>();
	private static final StringBuilder buffer = new StringBuilder();
	private static int bufferLines = 0;

	/** A DataEvent carrying the message; the host's listener reads an Event. */
	public static Signal<Event> getSignal() {
		return signal;
	}

	public static void log(String message) {
		write(Log.DEBUG, TAG, message);
	}

	public static void log(String tag, String format, Object... args) {
		write(Log.DEBUG, tag, format(format, args));
	}

	public static void log(String message, Throwable e) {
		write(Log.DEBUG, TAG, message + "\n" + Require.stackTrace(e));
	}

	public static void debug(String message) {
		write(Log.DEBUG, TAG, message);
	}

	public static void debug(String tag, String format, Object... args) {
		write(Log.DEBUG, tag, format(format, args));
	}

	public static void trace(String message) {
		if (traceEnabled) write(Log.VERBOSE, TAG, message);
	}

	public static void trace(String tag, String format, Object... args) {
		// The check comes first, so a disabled trace costs no formatting.
		if (traceEnabled) write(Log.VERBOSE, tag, format(format, args));
	}

	public static void info(String message) {
		write(Log.INFO, TAG, message);
	}

	public static void info(String tag, String format, Object... args) {
		write(Log.INFO, tag, format(format, args));
	}

	public static void warn(String message) {
		write(Log.WARN, TAG, message);
	}

	public static void warnWithStack(String message, String stack) {
		warn(message + "\n" + stack);
	}

	public static void error(String message) {
		error(message, null);
	}

	public static void error(String message, String details) {
		// With no details the text is the message alone, not "message, null".
		String text = details == null ? message : message + ", " + details;
		write(Log.ERROR, TAG, text);
		if (reportErrors) {
			// Set before the exception is logged, so this report carries the details.
			if (details != null) Crashlytics.setString("details", details);
			Crashlytics.logException(new RuntimeException(message));
		}
		// Dispatched even when reporting is off; listeners run on the caller's thread.
		signal.dispatch(new DataEvent("error", text));
	}

	public static void logException(Throwable e) {
		write(Log.ERROR, TAG, Require.stackTrace(e));
		if (reportErrors) Crashlytics.logException(e);
		signal.dispatch(new DataEvent("error", String.valueOf(e)));
	}

	/** Records a named value with the crash reports. */
	public static void setParam(String key, String value) {
		Crashlytics.setString(key, value);
	}

	/** The most recent log lines, oldest first. */
	public static String getLog() {
		synchronized (buffer) {
			return buffer.toString();
		}
	}

	private static String format(String format, Object... args) {
		// With no args the text goes out as is, so a literal '%' in a plain message is not parsed
		// as a format.
		if (args == null || args.length == 0) return format;
		return String.format(format, args);
	}

	private static void write(int priority, String tag, String message) {
		// String.valueOf keeps a null message printable as "null".
		Log.println(priority, tag, String.valueOf(message));
		// Locked so concurrent writers can't interleave an append with the trim, and getLog()
		// never sees a half-trimmed buffer.
		synchronized (buffer) {
			buffer.append(tag).append(": ").append(message).append('\n');
			// Keeps at most LOG_BUFFER_LINES entries: the 101st append drops the text up to the
			// first newline, so the oldest entry goes first.
			if (++bufferLines > LOG_BUFFER_LINES) {
				buffer.delete(0, buffer.indexOf("\n") + 1);
				bufferLines--;
			}
		}
		// Outside the buffer lock, so slow log listeners don't hold up other writers.
		LogService.getInstance().log(tag, message);
	}
}
