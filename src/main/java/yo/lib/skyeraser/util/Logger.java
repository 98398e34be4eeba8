/*
 * Passes log calls to Debug; error joins the tag and message into one string, "tag: message".
 */
package yo.lib.skyeraser.util;

import rs.lib.Debug;

/**
 * The photo-landscape editor's log, written through Debug.
 */
public class Logger {
    public static void debug(String tag, String format, Object... args) {
        Debug.debug(tag, format, args);
    }

    public static void info(String tag, String message) {
        Debug.info(tag, message);
    }

    public static void error(String tag, String message) {
        Debug.error(tag + ": " + message);
    }
}
