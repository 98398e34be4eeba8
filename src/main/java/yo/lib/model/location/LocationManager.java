package yo.lib.model.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.lib.Platform;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.util.Require;
import yo.host.model.location.LocationStore;
import yo.host.model.prefs.AppPrefs;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

/**
 * The user's locations: the selected one, home (a fixed location, or where the device is when
 * geo-location is on), recents and favorites. start() loads the saved location infos
 * (LocationRepository), which are saved again when they change; the selection, the fixed home,
 * geo-location and its last location, the recents and the favorites are kept in the LocationStore.
 * Home changes are announced through onChange (a DataEvent carrying a LocationManagerDelta) on
 * apply(). Main thread.
 */
public class LocationManager {
	/** Oldest non-favorite recents beyond this count are dropped. */
	private static final int MAX_RECENT_COUNT = 10;

	/**
	 * from is the index before the move; to is the index after it, in the list without the moved
	 * id.
	 */
	public static class RecentMoved {
		public int from;
		public int to;

		public RecentMoved(int from, int to) {
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Fires on apply() only while a delta is pending, which only home changes create; Location
	 * listens for its home flag.
	 */
	public EventDispatcher<DataEvent> onChange = new EventDispatcher<>();
	public Signal<RecentMoved> onRecentMoved = new Signal<>();

	private LocationRepository myRepository;
	private String mySelectedId;
	private String myFixedHomeId;
	private boolean myIsGeoLocationEnabled;
	private final GeoLocationInfo myGeoLocationInfo = new GeoLocationInfo();
	private IpLocationInfo myIpLocationInfo;
	private Object myGeoLocationMonitor;
	private double myTransientWeatherRadiusMeters;
	/**
	 * Favorites come first, then the other recents, newest first.
	 */
	private final List<String> myRecents = new ArrayList<>();
	/**
	 * Holds only ids that are also in the recents; setFavoriteLocation() ignores any other id.
	 */
	private final Set<String> myFavorites = new HashSet<>();
	private LocationManagerDelta myDelta;

	public LocationManager() {
		// the selection, the fixed home and geo-location survive a restart
		mySelectedId = LocationStore.getSelectedId();
		myFixedHomeId = LocationStore.getFixedHomeId();
		myIsGeoLocationEnabled = LocationStore.isGeoLocationEnabled();
		myGeoLocationInfo.setLocationId(LocationStore.getGeoLocationId());
		myRecents.addAll(LocationStore.getRecents());
		myFavorites.addAll(LocationStore.getFavorites());
	}

	/** Loads the saved locations and saves their changes from now on. */
	public void start() {
		// The saved infos are read before the collection is observed.
		myRepository = new LocationRepository();
		myRepository.readFromDatabase();
		myRepository.observeLocationInfoCollection();
	}

	/**
	 * Cleared before dispatch, so a listener's changes start a new delta.
	 */
	public void apply() {
		LocationManagerDelta delta = myDelta;
		if (delta == null) return;
		myDelta = null;
		onChange.dispatch(new DataEvent("change", delta));
	}

	private LocationManagerDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationManagerDelta();
		return myDelta;
	}

	// selection and home

	public String getSelectedId() {
		return mySelectedId;
	}

	/** Selects the location; forHome makes it the fixed home and selects home. */
	public void selectLocation(String id, boolean forHome) {
		// Passing ID_HOME with forHome keeps the fixed home as it is.
		if (forHome && !Location.ID_HOME.equals(id)) {
			setFixedHomeId(id);
			id = Location.ID_HOME;
		}
		// The selection itself requests no delta; apply() sends only a home change made above.
		mySelectedId = Location.ID_HOME.equals(id) ? id : LocationUtil.normalizeId(id);
		LocationStore.setSelectedId(mySelectedId);
		apply();
	}

	/** The home the user chose, or null. */
	public String getFixedHomeId() {
		return myFixedHomeId;
	}

	private void setFixedHomeId(String id) {
		id = LocationUtil.normalizeId(id);
		// No change, so no store write and no delta.
		if (Require.equal(myFixedHomeId, id)) return;
		myFixedHomeId = id;
		LocationStore.setFixedHomeId(id);
		requestDelta().home = true;
	}

	/** Makes the info home: where the device is when geo-location is on, else the fixed home. */
	public void selectHomeLocation(LocationInfo info) {
		// A held info with the same id is kept; this one is not put in its place.
		if (LocationInfoCollection.geti().get(info.getId()) == null) LocationInfoCollection.geti().put(info);
		if (myIsGeoLocationEnabled) {
			// With geo-location on, the fixed home is left untouched.
			if (!Require.equal(myGeoLocationInfo.getLocationId(), info.getId())) {
				myGeoLocationInfo.setLocationId(info.getId());
				LocationStore.setGeoLocationId(info.getId());
				requestDelta().home = true;
			}
		} else {
			setFixedHomeId(info.getId());
		}
		apply();
	}

	/** The location of home: the geo location when geo-location is on and known, else the fixed home. */
	public String resolveHomeId() {
		// With geo-location on but no location known yet, home falls back to the fixed home; with
		// neither, null.
		if (myIsGeoLocationEnabled && myGeoLocationInfo.getLocationId() != null) return myGeoLocationInfo.getLocationId();
		return myFixedHomeId;
	}

	/** Home resolved, other ids normalized. */
	public String resolveId(String id) {
		if (Location.ID_HOME.equals(id)) return resolveHomeId();
		return LocationUtil.normalizeId(id);
	}

	/** The city of a district, else the location itself. */
	public String resolveCityId(String id) {
		String resolvedId = resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		// Returns the city id even when its info is not held.
		if (info != null && info.getServerInfo().isDistrict()) return info.getServerInfo().getCityId();
		return resolvedId;
	}

	// geo-location

	public boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

	public void setGeoLocationEnabled(boolean value) {
		if (myIsGeoLocationEnabled == value) return;
		myIsGeoLocationEnabled = value;
		LocationStore.setGeoLocationEnabled(value);
		// resolveHomeId() may now give another location.
		requestDelta().home = true;
		apply();
	}

	/** The device's location service is on (GPS or network). */
	public boolean isAndroidGeoLocationEnabled() {
		Context context = Platform.getInstance().getContext();
		android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getSystemService() may return null; the service then counts as off.
		if (manager == null) return false;
		return manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}

	public String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

	/** The host's geo-location monitor (kept here for the screens that ask for it). */
	public Object getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	public void setGeoLocationMonitor(Object monitor) {
		myGeoLocationMonitor = monitor;
	}

	public IpLocationInfo getIpLocationInfo() {
		return myIpLocationInfo;
	}

	// recents and favorites

	public List<String> getRecentLocations() {
		// The live list, not a copy; changes made to it are not stored.
		return myRecents;
	}

	public boolean hasRecent(String id) {
		return myRecents.contains(LocationUtil.normalizeId(id));
	}

	/** Puts the location first after the favorites; drops the oldest non-favorites beyond the limit. */
	public void putToRecentsAndPurgeOld(String id) {
		id = LocationUtil.normalizeId(id);
		myRecents.remove(id);
		// The index is the count of favorites after the removal, so a non-favorite goes right
		// after them. For example, [F1, F2, a, b] plus c gives [F1, F2, c, a, b]; putting F1 again
		// gives [F2, F1, a, b].
		myRecents.add(countFavoriteRecents(), id);
		// Walks from the oldest end, skipping favorites, until 10 remain. Twelve favorites are all
		// kept, because the walk ends without removing any.
		for (int i = myRecents.size() - 1; i >= 0 && myRecents.size() > MAX_RECENT_COUNT; i--) {
			String recentId = myRecents.get(i);
			if (myFavorites.contains(recentId)) continue;
			myRecents.remove(i);
			// Runs after the removal, since purgeInfo() keeps the info of any id still in the
			// recents.
			purgeInfo(recentId);
		}
		LocationStore.setRecents(myRecents);
	}

	/** Drops the location from recents and favorites, and its info when nothing else uses it. */
	public void removeRecent(String id) {
		id = LocationUtil.normalizeId(id);
		myRecents.remove(id);
		myFavorites.remove(id);
		// The info stays while the id is home, selected or the geo location.
		purgeInfo(id);
		LocationStore.setRecents(myRecents);
		LocationStore.setFavorites(myFavorites);
	}

	public boolean isFavorite(String id) {
		return myFavorites.contains(LocationUtil.normalizeId(id));
	}

	/** Favorites lead the recents: the location moves to the end of the favorites, or just after them. */
	public void setFavoriteLocation(String id, boolean value) {
		id = LocationUtil.normalizeId(id);
		// No change is a no-op. So is an id outside the recents: favorites track only recents.
		if (value == myFavorites.contains(id)) return;
		int from = myRecents.indexOf(id);
		if (from == -1) return;
		// Removed before counting, so to is an index in the list without the id. For example,
		// making b a favorite in [F1, a, b] gives from 2, to 1, and [F1, b, a].
		myRecents.remove(from);
		if (value) myFavorites.add(id);
		else myFavorites.remove(id);
		int to = countFavoriteRecents();
		myRecents.add(to, id);
		LocationStore.setRecents(myRecents);
		LocationStore.setFavorites(myFavorites);
		onRecentMoved.dispatch(new RecentMoved(from, to));
	}

	private int countFavoriteRecents() {
		int n = 0;
		for (String id : myRecents) {
			if (myFavorites.contains(id)) n++;
		}
		return n;
	}

	/** Removes the info of a location no longer recent, home, selected or geo located. */
	private void purgeInfo(String id) {
		// Each use listed keeps the info.
		if (myRecents.contains(id) || id.equals(myFixedHomeId) || id.equals(mySelectedId) || id.equals(myGeoLocationInfo.getLocationId())) return;
		for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) {
			// a district's city stays while the district does
			if (id.equals(info.getServerInfo().getCityId()) && !id.equals(info.getId())) return;
		}
		LocationInfoCollection.geti().remove(id);
	}

	/**
	 * Marks the photo landscapes near the location (its server info's landscapes) as told to the
	 * user, and saves them. The user has seen the new landscapes: the new-landscapes check may run
	 * again (CheckNewLandscapesWorker's pending flag stopped it until now, and nothing cleared it).
	 */
	public void markAllLandscapesNotified(String id) {
		// Cleared even when the location has no info or no landscapes.
		AppPrefs.setBoolean("new_landscapes_notification_pending", false);
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(id));
		if (info == null || info.getServerInfo().getLandscapeItems() == null) return;
		for (ServerLocationInfo.LandscapeItem item : info.getServerInfo().getLandscapeItems()) {
			// Landscape infos are keyed by the photo landscape URL built from the short id.
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(LandscapeServer.resolvePhotoLandscapeUrl(item.shortId));
			if (landscapeInfo == null || landscapeInfo.isNotified()) continue;
			landscapeInfo.setNotified(true);
			// Each changed landscape sends its own change.
			landscapeInfo.apply();
		}
	}

	// weather

	public void setTransientWeatherRadiusMeters(double meters) {
		myTransientWeatherRadiusMeters = meters;
	}

	public WeatherRequest createWeatherRequest(String id, String requestId) {
		return createWeatherRequest(id, requestId, null);
	}

	/**
	 * A request for the location (home resolved); providerId null asks the default provider
	 * (WeatherManager), else the provider kept in the location's info, and lets the server choose
	 * when that is null too.
	 */
	public WeatherRequest createWeatherRequest(String id, String requestId, String providerId) {
		// An explicit provider wins over the default one.
		if (providerId == null) providerId = WeatherManager.geti().getDefaultProviderId();
		WeatherRequest request = new WeatherRequest(resolveId(id), requestId, providerId);
		if (providerId != null) return request;
		// With no default either, the request is rebuilt with the provider that
		// resolveServerProviderId() gives for it.
		return new WeatherRequest(request.getLocationId(), requestId, request.resolveServerProviderId());
	}

	/** The cache entity of the request: from memory, or with loadFromFile also from its cache file. */
	public void requestCacheWeatherEntity(boolean loadFromFile, WeatherRequest request, WeatherCacheEntity.Callback callback) {
		if (loadFromFile) {
			WeatherManager.geti().getCache().asyncRequestEntity(request, callback);
			return;
		}
		// Memory only; the entity may be null. Here the callback runs at once; with loadFromFile
		// it may run later.
		callback.run(WeatherManager.geti().getCache().getEntity(request, false));
	}

	/**
	 * Weather for home: its own cache entity when that is up to date, else an up-to-date entity of
	 * another location within the transient weather radius of home (weather of a place nearby
	 * serves while the device moves), else home's own entity (which may be null).
	 */
	public void findBestTransientWeatherEntity(boolean loadFromFile, final String requestId, final WeatherCacheEntity.Callback callback) {
		final WeatherRequest request = createWeatherRequest(Location.ID_HOME, requestId);
		// With no home known, the answer is null at once.
		if (request.getLocationId() == null) {
			callback.run(null);
			return;
		}
		requestCacheWeatherEntity(loadFromFile, request, new WeatherCacheEntity.Callback() {
			@Override
			public void run(WeatherCacheEntity entity) {
				// A nearby entity is used only when one is found; otherwise home's stale entity,
				// or null, is passed on.
				if (entity == null || !entity.isUpdated()) {
					WeatherCacheEntity nearby = findNearbyUpdatedEntity(request.getLocationId(), requestId);
					if (nearby != null) entity = nearby;
				}
				callback.run(entity);
			}
		});
	}

	private WeatherCacheEntity findNearbyUpdatedEntity(String homeId, String requestId) {
		LocationInfo home = LocationInfoCollection.geti().get(homeId);
		// A radius of 0 or less turns the nearby search off.
		if (home == null || myTransientWeatherRadiusMeters <= 0) return null;
		WeatherCacheEntity best = null;
		// Only entities within the radius qualify. With <=, the later entity wins a tie. A NaN
		// distance never compares true, so infos with unknown coordinates are skipped.
		double bestDistance = myTransientWeatherRadiusMeters;
		for (Map.Entry<String, WeatherCacheEntity> entry : WeatherManager.geti().getCache().getData().entrySet()) {
			WeatherCacheEntity entity = entry.getValue();
			if (!requestId.equals(entity.getRequestId()) || !entity.isUpdated()) continue;
			LocationInfo info = LocationInfoCollection.geti().get(entity.getLocationId());
			if (info == null) continue;
			double distance = distanceMeters(home.getServerInfo(), info.getServerInfo());
			if (distance <= bestDistance) {
				best = entity;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Great-circle distance; NaN when a coordinate is not known. */
	private static double distanceMeters(ServerLocationInfo a, ServerLocationInfo b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine with a mean earth radius of 6371000 m; min(1) keeps asin in range when
		// rounding pushes the root past 1. One degree of latitude comes to about 111195 m.
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
