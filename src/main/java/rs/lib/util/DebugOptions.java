package rs.lib.util;

/**
 * Holds debug flags, each off unless set.
 */
public class DebugOptions {
	/** EventLogger keeps a summary of the recent log lines. */
	public static boolean collectRecentLogs = false;
}
