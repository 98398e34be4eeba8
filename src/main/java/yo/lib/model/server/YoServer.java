package yo.lib.model.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's servers: the base URLs of the location and weather servers (settings; the defaults
 * are the production hosts) and the parameters sent with every weather request (e.g. "cid", the
 * client id).
 */
public class YoServer {
	private static YoServer instance;

	public String locationServerUrl = "https://location.app-server.example/location/";
	public String weatherServerUrl = "https://weather.app-server.example/weather/";

	/**
	 * Insertion order, so the parameters appear in the URL in the order they were put.
	 */
	private final Map<String, String> myParams = new LinkedHashMap<>();

	public static synchronized YoServer geti() {
		if (instance == null) instance = new YoServer();
		return instance;
	}

	public Map<String, String> getParams() {
		return myParams;
	}

	/** Appends "&name=value" for each parameter. */
	public void appendParams(StringBuilder url) {
		for (Map.Entry<String, String> param : myParams.entrySet()) {
			appendParam(url, param.getKey(), param.getValue());
		}
	}

	/** Appends "&name=value" (or "?name=value" to a URL without a query), value URL-encoded. */
	public static void appendParam(StringBuilder url, String name, String value) {
		// The URL is searched for '?' on every call, so the first parameter gets '?' and later
		// ones get '&'. A '?' already in the base URL counts too.
		url.append(url.indexOf("?") == -1 ? '?' : '&').append(name).append('=').append(encode(value));
	}

	public static String encode(String value) {
		try {
			// Null becomes an empty value, e.g. "cid=", never the text "null".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
