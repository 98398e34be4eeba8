package rs.lib.network;

/**
 * While locked, the app's server clients make no request (they answer as if offline). Nothing
 * locks it yet.
 */
public class InternetAccessLock {
	/**
	 * Volatile, so request threads see a change without a lock.
	 */
	private static volatile boolean ourIsLocked;

	public static boolean isLocked() {
		return ourIsLocked;
	}
}
