package rs.lib.net;

import rs.lib.Platform;

/**
 * The device's network state.
 */
public class Network {
	/** No connected network: remote content is not asked for. */
	public static boolean isOffline() {
		// Asks the platform at each call; nothing is cached.
		return !Platform.getInstance().isConnected();
	}
}
