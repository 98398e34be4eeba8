/*
 * Builds the weather server URL from a request once, when the task is constructed, and passes it
 * to the JSON download base class.
 */
package yo.lib.model.weather;

import rs.lib.json.JsonDownloadTask;
import yo.lib.model.server.YoServer;

/**
 * Downloads the weather of a request from the weather server:
 * {weatherServerUrl}?request=current|forecast&location=<id>[&provider=<id>] and YoServer's params.
 */
public class WeatherDownloadTask extends JsonDownloadTask {
	private final WeatherRequest myRequest;

	public WeatherDownloadTask(WeatherRequest request) {
		// The URL must exist before super() runs, hence a static builder, so later changes to
		// YoServer's params don't reach this task.
		super(composeUrl(request));
		myRequest = request;
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	private static String composeUrl(WeatherRequest request) {
		YoServer server = YoServer.geti();
		StringBuilder url = new StringBuilder(server.weatherServerUrl);
		// Values are URL-encoded, so location gn:2640729 is sent as location=gn%3A2640729.
		YoServer.appendParam(url, "request", request.getRequestId());
		YoServer.appendParam(url, "location", request.getLocationId());
		if (request.getProviderId() != null) YoServer.appendParam(url, "provider", request.getProviderId());
		server.appendParams(url);
		return url.toString();
	}
}
