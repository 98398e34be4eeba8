package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import rs.lib.LoadError;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Localizer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.lib.model.server.LocationServer;

/**
 * Downloads a location's info from the location server, by id or by coordinates, into
 * LocationInfoCollection: a new info is put there, a held one takes the new server info; either
 * then announces the change (apply), which LocationRepository saves. A district's city is
 * downloaded too when it is not held. A request by id for a held info (not forced) downloads
 * nothing. Main thread.
 */
public class LocationInfoDownloadTask extends Task {
	private final ServerLocationInfoRequest myRequest;
	private final LocationManager myManager;
	private JsonDownloadTask myDownloadTask;
	private LocationInfo myInfo;

	public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager manager) {
		myRequest = request;
		myManager = manager;
		setName("LocationInfoDownloadTask");
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}

	/** The info of the asked location, once the task succeeded. */
	public LocationInfo getInfo() {
		return myInfo;
	}

	@Override
	protected void doStart() {
		// Reset so that, on a restart, the first download is again the asked location.
		myInfo = null;
		String lang = Localizer.getLanguage(Localizer.getLocale());
		// Coordinates win over an id.
		if (myRequest.hasCoordinates()) {
			download(LocationServer.geti().composeLocationInfoUrl(myRequest.getLatitude(), myRequest.getLongitude(), lang));
			return;
		}
		// ID_HOME resolves to home; null when no home is known.
		String id = myManager.resolveId(myRequest.getLocationId());
		if (id == null) {
			errorFinish(new LoadError("request", "No location id, request=" + myRequest));
			return;
		}
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// A held district whose city is missing is downloaded again, and then its city.
		if (info != null && !myRequest.isForceUpdate() && findMissingCityId(info) == null) {
			myInfo = info;
			done();
			return;
		}
		download(LocationServer.geti().composeLocationInfoUrl(id, lang));
	}

	private void download(String url) {
		final JsonDownloadTask task = new JsonDownloadTask(url);
		myDownloadTask = task;
		task.onFinishCallback = new FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				myDownloadTask = null;
				// myDownloadTask is cleared first, so doCancel() never cancels a finished
				// download. A finish after cancel is ignored.
				if (isRunning()) onDownloadFinish(task);
			}
		};
		task.start();
	}

	private void onDownloadFinish(JsonDownloadTask task) {
		if (task.getError() != null) {
			errorFinish(task.getError());
			return;
		}
		JSONObject server = JsonUtil.getObject(task.getJson(), "server");
		LocationInfo info = server == null ? null : storeServerInfo(server);
		if (info == null) {
			errorFinish(new LoadError("json", "No location info, url=" + task.getUrl()));
			return;
		}
		// the first download is the asked location, a second one its city
		if (myInfo == null) myInfo = info;
		String cityId = findMissingCityId(info);
		if (cityId != null) {
			// The city's own finish runs this check again; the task ends once no city is missing.
			download(LocationServer.geti().composeLocationInfoUrl(cityId, Localizer.getLanguage(Localizer.getLocale())));
			return;
		}
		done();
	}

	/** The city of a district when the collection lacks it, else null. */
	private static String findMissingCityId(LocationInfo info) {
		ServerLocationInfo serverInfo = info.getServerInfo();
		if (!serverInfo.isDistrict() || LocationInfoCollection.geti().get(serverInfo.getCityId()) != null) return null;
		return serverInfo.getCityId();
	}

	/** Puts the server node into the held or a new info; null when it has no id. */
	private static LocationInfo storeServerInfo(JSONObject server) {
		LocationInfoCollection collection = LocationInfoCollection.geti();
		// A node without an id finds nothing and makes a new info.
		LocationInfo info = collection.get(JsonUtil.getString(server, "id"));
		boolean isNew = info == null;
		// Its id comes from readJson() below.
		if (isNew) info = new LocationInfo(null);
		JSONObject json = new JSONObject();
		// The held info's JSON is the base, so fields the new node lacks stay.
		info.writeJson(json);
		try {
			// the held node keeps what the app added (weather providers, station)
			JSONObject merged = json.getJSONObject("server");
			for (Iterator<String> keys = server.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// Server keys overwrite held ones; keys only the held node has are kept.
				merged.put(key, server.get(key));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// A node without an id gives null, and a new info is then not put in the collection.
		if (!info.readJson(json)) return null;
		if (isNew) collection.put(info);
		// Sent for new and held infos alike, so LocationRepository saves either one.
		info.requestDelta().server = true;
		info.apply();
		return info;
	}

	@Override
	protected void doCancel() {
		// Only the current download is cancelled; a finished first download is not undone.
		if (myDownloadTask != null) myDownloadTask.cancel();
	}
}
