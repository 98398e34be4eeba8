package rs.lib;

/**
 * App-wide switches.
 */
public class AppFlags {
	/** Keeps the ongoing notification from being shown. */
	public static boolean ongoingNotificationDisabled = false;
}
