package yo.lib.skyeraser.util;

import rs.lib.Debug2;

/**
 * The photo-landscape editor's log, written through Debug2.
 */
public class Logger {
    public static void debug(String tag, String format, Object... args) {
        Debug2.debug(tag, format, args);
    }

    public static void info(String tag, String message) {
        Debug2.info(tag, message);
    }

    public static void error(String tag, String message) {
        Debug2.error(tag + ": " + message);
    }
}
