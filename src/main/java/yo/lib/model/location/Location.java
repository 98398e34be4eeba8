package yo.lib.model.location;

import rs.lib.Platform;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadControl;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * A location on screen (or in a job): an id, possibly ID_HOME, resolved through the
 * LocationManager, its info, and its weather. It lives on the thread that created it; changes are
 * announced there through onChange (a DataEvent carrying a LocationDelta).
 */
public class Location {
	/**
	 * Never normalized: setId() and LocationManager keep it exactly as is.
	 */
	public static final String ID_HOME = "#home";

	/** Who uses the location, for logs. */
	public String name;
	public String clientItem;
	public LocationWeather weather;
	public EventDispatcher<DataEvent> onChange = new EventDispatcher<>();

	private final LocationManager myManager;
	private final ThreadController myThreadController;
	private String myId;
	private String myResolvedId;
	private LocationInfo myInfo;
	private LocationDelta myDelta;
	private boolean myIsDisposed;

	/**
	 * Only home changes matter, and only to a location whose id is ID_HOME. The work is posted to
	 * the location's own thread.
	 */
	private final EventListener<DataEvent> onManagerChange = new EventListener<DataEvent>() {
		@Override
		public void onEvent(DataEvent e) {
			if (!((LocationManagerDelta) e.data).home) return;
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the location's thread, because dispose() or setId() may run
					// between the dispatch and the post.
					if (!myIsDisposed && ID_HOME.equals(myId)) resolve();
				}
			});
		}
	};

	private final EventListener<DataEvent> onInfoChange = new EventListener<DataEvent>() {
		@Override
		public void onEvent(final DataEvent e) {
			// Posted so that the delta and the weather update run on the location's thread.
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					// The weather hears of the info first. The location's own delta goes out
					// before weather.apply(), whose change comes back through onWeatherChange as a
					// second event.
					weather.onLocationInfoChange((LocationInfoDelta) e.data);
					requestDelta().info = true;
					apply();
					weather.apply();
				}
			});
		}
	};

	private final EventListener<DataEvent> onWeatherChange = new EventListener<DataEvent>() {
		@Override
		public void onEvent(DataEvent e) {
			// Not posted: it runs on the thread the weather dispatches on, and joins any pending
			// delta.
			requestDelta().weather = (LocationWeatherDelta) e.data;
			apply();
		}
	};

	public Location(LocationManager manager, String clientItem) {
		myManager = manager;
		this.clientItem = clientItem;
		name = clientItem;
		ThreadControl current = ThreadManager.getCurrent();
		// A location made on a thread without a ThreadController lives on the main thread.
		myThreadController = current instanceof ThreadController ? (ThreadController) current : Platform.getInstance().mainThreadController;
		weather = new LocationWeather(this);
		weather.onChange.add(onWeatherChange);
		manager.onChange.add(onManagerChange);
	}

	public void dispose() {
		// Set first, so runnables already posted find it and do nothing.
		myIsDisposed = true;
		myManager.onChange.remove(onManagerChange);
		// Detaches the info listener.
		setInfo(null);
		weather.onChange.remove(onWeatherChange);
		weather.dispose();
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public LocationManager getManager() {
		return myManager;
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	public String getId() {
		return myId;
	}

	/** The location's own id, ID_HOME resolved. */
	public String getResolvedId() {
		return myResolvedId;
	}

	public void setId(String id) {
		// Every id except ID_HOME is normalized.
		myId = Location.ID_HOME.equals(id) ? id : LocationUtil.normalizeId(id);
		resolve();
	}

	private void resolve() {
		myResolvedId = myManager.resolveId(myId);
		// May be null when the collection does not hold the info yet; getInfo() attaches it later.
		setInfo(LocationInfoCollection.geti().get(myResolvedId));
		weather.onLocationSwitch();
		// all is sent even when the id did not change.
		requestDelta().all = true;
		apply();
		weather.apply();
	}

	private void setInfo(LocationInfo info) {
		if (myInfo != null) myInfo.onChange.remove(onInfoChange);
		myInfo = info;
		if (myInfo != null) myInfo.onChange.add(onInfoChange);
	}

	/** The info of the resolved location, or null when it is not held. */
	public LocationInfo getInfo() {
		// Read from the collection each time, because the info may be added or replaced after
		// resolve(). The listener moves to the new info unless the location is disposed.
		LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
		if (info != myInfo && !myIsDisposed) setInfo(info);
		return info;
	}

	/** Home while geo-location is on: the location follows the device. */
	public boolean isGeoLocation() {
		return ID_HOME.equals(myId) && myManager.isGeoLocationEnabled();
	}

	/** The weather provider the server chose for the location and request, or null. */
	public String resolveProviderId(String requestId) {
		LocationInfo info = getInfo();
		if (info == null) return null;
		if ("current".equals(requestId)) return info.getServerInfo().getCurrentProviderId();
		if ("forecast".equals(requestId)) return info.getServerInfo().getForecastProviderId();
		return null;
	}

	/** The sun is below the horizon at the location at that time (false when its place is not known). */
	public boolean isNightAtGmt(long gmt) {
		LocationInfo info = getInfo();
		// A NaN latitude means the place is not known.
		if (info == null || Float.isNaN(info.getServerInfo().getLatitude())) return false;
		// the sun's place from the low-precision formulas of the Astronomical Almanac
		double d = gmt / 86400000.0 - 10957.5;
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double l = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double rightAscension = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
		double declination = Math.asin(Math.sin(e) * Math.sin(l));
		// Local sidereal time (GMST plus longitude) minus right ascension.
		double hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * d + info.getServerInfo().getLongitude()) - rightAscension;
		double lat = Math.toRadians(info.getServerInfo().getLatitude());
		double elevation = Math.asin(Math.sin(lat) * Math.sin(declination) + Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle));
		// -0.833 degrees accounts for refraction and the sun's radius, so night begins when the
		// upper limb reaches the horizon.
		return Math.toDegrees(elevation) < -0.833;
	}

	public LocationDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationDelta();
		return myDelta;
	}

	public void apply() {
		// Cleared before dispatch, so changes a listener requests during the dispatch go into a
		// new delta.
		LocationDelta delta = myDelta;
		if (delta == null) return;
		myDelta = null;
		onChange.dispatch(new DataEvent("change", delta));
	}

	@Override
	public String toString() {
		return "Location[" + name + ", " + myId + " -> " + myResolvedId + "]";
	}
}
