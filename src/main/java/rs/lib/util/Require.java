/*
 * Checks and diagnostics: isTrue, notNull and checkMainThread all go through fail. The same failed
 * check therefore stops the run while asserts are enabled and only logs an error otherwise.
 */
package rs.lib.util;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.Debug;

/**
 * Assertions. A failed one throws IllegalStateException while Debug.assertsEnabled is on, and is
 * logged as an error otherwise.
 */
public class Require {
	public static boolean equal(Object a, Object b) {
		// Two nulls are equal; otherwise a's equals decides.
		return a == null ? b == null : a.equals(b);
	}

	public static void isTrue(boolean value, String message) {
		if (!value) fail(message);
	}

	public static void notNull(Object value, String message) {
		if (value == null) fail(message);
	}

	public static void checkMainThread() {
		// Compares threads, not loopers, so a background thread with its own looper still fails.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) fail("Not main thread, thread=" + Thread.currentThread());
	}

	public static String stackTrace(Throwable e) {
		if (e == null) return "null";
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** The whole stream as UTF-8 text; the stream is closed. */
	public static String readString(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			// The stream is closed only after a full read; an IOException comes back wrapped in a
			// RuntimeException.
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void fail(String message) {
		if (Debug.assertsEnabled) throw new IllegalStateException(message);
		Debug.error(message);
	}
}
