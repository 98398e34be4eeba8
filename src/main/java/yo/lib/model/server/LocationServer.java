package yo.lib.model.server;

import android.content.Context;

/**
 * Builds the location server's URLs (base: YoServer.locationServerUrl): the search by text, and
 * the info of a location by id or by coordinates, which carries the client id ("cid").
 */
public class LocationServer {
	public interface ParamsProvider {
		String getClientId();
	}

	private static LocationServer instance;

	private ParamsProvider myParamsProvider;

	public static synchronized LocationServer geti() {
		// Created on first use, under the class lock so two threads cannot make two instances.
		if (instance == null) instance = new LocationServer();
		return instance;
	}

	public static void init(Context context, ParamsProvider paramsProvider) {
		// Only the provider is kept, and the context is not used. Info URLs built before this
		// carry no cid.
		geti().myParamsProvider = paramsProvider;
	}

	/** E.g. "{server}search?q=Oxf&lang=en&limit=30". */
	public String composeLocationSearchUrl(String server, String query, String lang, int limit, String fragment) {
		// The fragment names the endpoint and is appended as it is, e.g. "search". The server URL
		// must end with '/'.
		StringBuilder url = new StringBuilder(server).append(fragment);
		YoServer.appendParam(url, "q", query);
		YoServer.appendParam(url, "lang", lang);
		YoServer.appendParam(url, "limit", Integer.toString(limit));
		return url.toString();
	}

	/** The info of the location with the id (e.g. "gn:2640729"). */
	public String composeLocationInfoUrl(String locationId, String lang) {
		// locationServerUrl ends with '/', so this gives ".../location/info?id=...".
		StringBuilder url = new StringBuilder(YoServer.geti().locationServerUrl).append("info");
		YoServer.appendParam(url, "id", locationId);
		return finishInfoUrl(url, lang);
	}

	/** The info of the location nearest to the coordinates. */
	public String composeLocationInfoUrl(float latitude, float longitude, String lang) {
		StringBuilder url = new StringBuilder(YoServer.geti().locationServerUrl).append("info");
		YoServer.appendParam(url, "lat", Float.toString(latitude));
		YoServer.appendParam(url, "lon", Float.toString(longitude));
		return finishInfoUrl(url, lang);
	}

	private String finishInfoUrl(StringBuilder url, String lang) {
		YoServer.appendParam(url, "lang", lang);
		// With no provider, or a null client id, the URL goes out without "cid".
		String clientId = myParamsProvider == null ? null : myParamsProvider.getClientId();
		if (clientId != null) YoServer.appendParam(url, "cid", clientId);
		return url.toString();
	}
}
