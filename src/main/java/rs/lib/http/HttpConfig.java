package rs.lib.http;

import org.json.JSONObject;

/**
 * Parameters of the app's HTTP client (from the remote config): "timeoutMs", the connect and read
 * timeout. They apply to clients built after they are set.
 */
public class HttpConfig {
	public static final long DEFAULT_TIMEOUT_MS = 30000;

	private static JSONObject params = new JSONObject();

	public static void setParams(JSONObject value) {
		// Null resets to defaults, so timeoutMs goes back to 30000.
		params = value != null ? value : new JSONObject();
	}

	public static long getTimeoutMs() {
		// optLong gives the default when the value is missing or not numeric.
		return params.optLong("timeoutMs", DEFAULT_TIMEOUT_MS);
	}
}
