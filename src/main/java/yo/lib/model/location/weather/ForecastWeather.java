/*
 * Keeps a location's forecast as a list of weather points read from a weather cache entity, plus
 * an hour grid that maps each hour since the forecast start to a point index, so lookups by time
 * need no search. Listeners on the WeatherManager singleton react to cache changes, load-task
 * launches and provider changes. Each one moves to the location's thread and checks that the
 * resolved location id and the "forecast" request id match before it rebuilds or re-dispatches.
 * update() asks the main thread for the best cache entity and posts a clone back to the location
 * thread, where state is reset, rebuilt and onChange fires. dispose() detaches the listeners.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.collection.ListUtil;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskLaunchEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.ThreadController;
import rs.lib.time.Time;
import rs.lib.time.TimeRange;
import rs.lib.util.DelayTimer;
import rs.lib.util.Require;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.ForecastWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	/**
	 * Weather forecast object for a Location
	 * Has onChange dispatcher only to monitor when weather was updated
	 * Before access, check have() - weather forecast may be missing
	 */
	private static final String LOG_TAG = "ForecastWeather";
	/**
	 * Lifetime of a forecast, 14 hours in seconds, counted from the model's update time;
	 * updateExpired turns the remaining part into milliseconds for the timer.
	 */
	private static final long EXPIRATION_AGE_SEC = 14 * 3600;
	private TimeRange myTimeRange;
	private long myUpdateTime;
	private long myFinishTime;
    public JSONObject myDebugJson;
	private boolean myIsDisposed;
	public ArrayList<WeatherPoint> myForecastPointCache;
	private String myLastResponseProviderId;
	private WeatherLink myWeatherLink;
	/**
	 * Entry k holds the forecastPoints index of the point covering hour k after the first point's
	 * start hour; null until buildHourGrid runs on a non-empty list.
	 */
	private List<Long> myHourGrid;
	private String myProviderId; // explicitly set provider id for the location only

	private boolean myIsExpired = false;
	private DelayTimer myExpirationTimer;
	/**
	 * Thread this forecast belongs to
	 */
	private ThreadController myThreadController;
	private Location myLocation;

	public EventDispatcher onChange;

	/**
	 * Every cache change reaches this listener, so events without ids are dropped at once; the id
	 * match and the disposal check run only after the post, on the location's thread.
	 */
	private EventListener onWeatherChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// cache entity changed
			// is this a change for 'forecast' ?
			WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent) event;
			final String locationId = e.locationId;
			final String requestId = e.requestId;
			if (locationId == null || requestId == null) return;

			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					// health check
					String currentLocationId = getResolvedId();
					if (!(locationId.equals(currentLocationId) && requestId.equals("forecast"))) {
						// this is not our event, skipping
						return;
					}

					update();
				}
			});
		}
	};

	/**
	 * Wraps a forecast load task for this location in a ThreadSwitchTask and re-dispatches it on
	 * onNewTask, from the location's thread; tasks for other locations or other request ids are
	 * ignored after the wrapper is built.
	 */
	private EventListener onLoadTaskLaunch = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) return;
			final WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			WeatherRequest request = task.getRequest();
			final String locationId = request.getLocationId();
			final String requestId = request.getRequestId();

			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					ThreadSwitchTask glSwitcherTask = new ThreadSwitchTask(task, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask");
					
					// checking data health
					if (myIsDisposed) return;
					String currentLocationId = getResolvedId();
					if (currentLocationId == null) return; // Location stopped to exist during thread switch
					boolean okId = Require.equal(locationId, getResolvedId());
					if (!(okId && requestId.equals("forecast"))) {
						// this is not our event, skipping
						return;
					}
					
					TaskLaunchEvent e = new TaskLaunchEvent(glSwitcherTask);
					onNewTask.dispatch(e);
				}});
		}
	};
	
	/**
	 * The timer fires once when the remaining lifetime has passed; setExpired only dispatches when
	 * the flag actually flips.
	 */
	private EventListener tickExpired = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			ForecastWeather.this.setExpired(true);
		}};

	/**
	 * A global provider change rebuilds the updater's request, re-reads the cache, asks the main
	 * thread for a non-forced reload, and fires onChange straight away, before any new data
	 * arrives.
	 */
	private EventListener onGlobalProviderChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// switching to the forecast thread
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					// Posted work can run after dispose or after the location lost its id;
					// createRequest() needs a valid id.
					if (myIsDisposed || myLocation.getId() == null) return; // just in case
					myAutoUpdater.setRequest(createRequest());
					update();
					Platform.getInstance().mainThreadController.post(new Runnable() {
						@Override
						public void run() {
							reload(false);
						}});
					
					EventMessage message = new EventMessage("change", new Object());
					onChange.dispatch(message);
				}});
		}};
	
	public int myForecastPointCacheTail = 0;
	/**
	 * Full list of time slots for forecast
	 */
	public List<WeatherPoint> forecastPoints;
	private Object myData = null;
	private WeatherUpdater myAutoUpdater;
	private boolean myIsAutoUpdate = false;
	public EventDispatcher onNewTask;
	private YoNumber myTempYoNumber = new YoNumber();

	public LoadError error;
	public EventListener onLocationInfoReady = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			
		}};
	
	/**
	 * Registers three listeners on the WeatherManager singleton that stay until dispose(). The
	 * timer starts out with a one-second delay and one repeat; updateExpired sets a new delay
	 * before every start.
	 */
	public ForecastWeather(Location location) {
		myLocation = location;
		myThreadController = myLocation.getThreadController();
		forecastPoints = new ArrayList<WeatherPoint>();
		myForecastPointCache = new ArrayList<WeatherPoint>();
		myAutoUpdater = new WeatherUpdater(myLocation);
		myAutoUpdater.name = "forecast/" + myLocation.name;
		myWeatherLink = new WeatherLink();
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

		myExpirationTimer = new DelayTimer(1000L, 1);
		myExpirationTimer.onTick.add(tickExpired);
		onChange = new EventDispatcher<>();
		onNewTask = new EventDispatcher<>();
	}

	/**
	 * The flag is set first so that runnables already posted return early. The updater, location
	 * and thread controller are released in a runnable on the main thread, which is why
	 * main-thread code such as update() checks myLocation for null.
	 */
	public void dispose() {
		myIsDisposed = true;
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		myExpirationTimer.onTick.remove(tickExpired);
		myExpirationTimer.stop();
		myExpirationTimer = null;
		forecastPoints = null;
		myForecastPointCache = null;
		Platform.getInstance().mainThreadController.post(new Runnable() {@Override public void run() {
			myAutoUpdater.dispose();
			myAutoUpdater = null;
			myLocation = null;
			myThreadController = null;
			}});
	}

	/**
	 * Rebuilds the auto-updater's request from the location's current id and provider, then
	 * re-reads the forecast from the cache.
	 */
	public void onLocationChange() {
		myAutoUpdater.setRequest(createRequest());
		update();
	}

	/**
	 * Returns null when there is no YoServer instance. A running task with the same resolved id,
	 * "forecast" and provider is returned instead of starting a second one; the flag sets both
	 * ignoreLocalCache and ignoreServerCache.
	 */
	public WeatherLoadTask reload(boolean repeatOnServerCacheOfLocalCache) {
		if (YoServer.geti() == null) return null;
		WeatherRequest request = createRequest();
		request.ignoreLocalCache = repeatOnServerCacheOfLocalCache;
		request.ignoreServerCache = repeatOnServerCacheOfLocalCache;
		WeatherLoadTask existingTask = WeatherManager.geti().findWeatherTask(getResolvedId(), "forecast", request.getProviderId());
		if (existingTask != null) return existingTask;
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.start();
		return task;
	}

	/**
	 * Keys the request by the location's own id, not the resolved id, and by myProviderId, which
	 * is null unless setProviderId was called.
	 */
	public WeatherRequest createRequest() {
		String id = myLocation.getId();
		WeatherRequest request = myLocation.getManager().createWeatherRequest(id, "forecast", myProviderId);
		request.clientItem = myLocation.clientItem; 
		return request;
	}

	/**
	 * Example: an update time 10 hours ago gives an age of 36000 s, so 50400 - 36000 = 14400 s
	 * remain, and the timer is set to 14,401,000 ms. An age over 14 hours makes the remainder
	 * negative and marks the forecast expired at once. An update time of 0, or one in the future,
	 * leaves it unexpired with no timer running.
	 */
	private void updateExpired() {
		setExpired(false);
        myExpirationTimer.stop();
        
        long updateTime = getUpdateTime();
        if(updateTime == 0) return;
        
        long currentTime = Time.getCurrentGmt();
        // The age is computed in float and then truncated to whole seconds.
        float exactAgeSeconds = (currentTime - updateTime) / 1000.0F;
        long ageSeconds = (long) exactAgeSeconds;
        if (ageSeconds < 0) return;
        long expirationAge = EXPIRATION_AGE_SEC - ageSeconds;
        expirationAge *= 1000;
        // 'expired' already, no need to check
        if(expirationAge < 0){
        	setExpired(true);
        	return;
        }

        
        // time t = 123; t < 1000 means 0.123 till the next check; make sure next check happens
        // just a little bit later than expirationAge
        myExpirationTimer.setDelay(expirationAge + 1000);
        myExpirationTimer.setRepeatCount(1);
        myExpirationTimer.start();
	}

	/**
	 * Repeated calls with the same value stay silent; only a real change dispatches "change".
	 */
	public void setExpired(boolean value){
		if(myIsExpired == value) return;
		myIsExpired = value;
        
        EventMessage message = new EventMessage("change", new Object());
        onChange.dispatch(message);
	}

	public boolean isExpired(){
		return myIsExpired;
	}

	/**
	 * The posted work returns early when dispose() has already cleared myLocation on the main
	 * thread.
	 */
	private void update() {
		Platform.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if(myLocation == null) return;
				mainUpdate();
			}});
	}

	/**
	 * Main event processing point
	 */
	private void mainUpdate() {
		// Geo locations take the best transient "forecast" entity; other locations look up the
		// cache with a fresh request, so the current provider id is used.
		LocationManager locationManager = myLocation.getManager();
		if (myLocation.isGeoLocation()) {
			locationManager.findBestTransientWeatherEntity(true, "forecast", new OnBestWeatherEntityReady());
		}
		else {
			locationManager.requestCacheWeatherEntity(true, createRequest(), new OnBestWeatherEntityReady());
		}
	}

	private class OnBestWeatherEntityReady implements WeatherCacheEntity.Callback {
        
        @Override
        public void run(WeatherCacheEntity e) {
            if (myLocation == null) return;
            updateOnCacheEntityReady(e);
        }
    }
    
    /**
     * When myDebugJson is set, it replaces whatever entity the cache returned, until
     * setDebugJson(null) is called. A null entity is passed on as null, which empties the
     * forecast.
     */
    private void updateOnCacheEntityReady(WeatherCacheEntity e) {
        final WeatherCacheEntity entity;
        if (myDebugJson != null) {
            Debug.log("myDebugJson is not null");
            entity  = new WeatherCacheEntity("debug", "debug", "debug");
            ForecastWeatherModel weatherModel = new ForecastWeatherModel();
            weatherModel.readJson(myDebugJson);
            entity.setWeatherModel(weatherModel);
        }
        else entity = e;

        final WeatherCacheEntity glEntity = entity != null ? (WeatherCacheEntity)entity.clone() : null;
        myThreadController.post(new Runnable() {@Override public void run() {
            if (myIsDisposed || myLocation.isDisposed()) return;
            glUpdateOnCacheEntityReady(glEntity);
        }});
    }

	/**
	 * All derived state is reset first, so a null entity still leaves an empty forecast (have() is
	 * false) and still fires change. updateExpired runs only when there is an entity, so with a
	 * null entity the expired flag and myUpdateTime keep their earlier values.
	 */
	private void glUpdateOnCacheEntityReady(WeatherCacheEntity entity) {
		myData = null;
		error = null;
		myHourGrid = null;
		myTimeRange = null;
        myFinishTime  = 0;
		forecastPoints = new ArrayList<WeatherPoint>();
		myForecastPointCacheTail = 0;

		if (entity != null) {
			readForecastNode(entity);
			buildHourGrid();
            updateExpired();
		}

        EventMessage message = new EventMessage("change", new Object());
        onChange.dispatch(message);
	}

	/**
	 * A load error is recorded, but the model is still read. An empty point list, or a missing
	 * first start or last end, leaves myTimeRange null, so every lookup by time returns -1 even
	 * though forecastPoints still holds the model's list.
	 */
	private void readForecastNode(WeatherCacheEntity entity) {
		LoadError loadError = entity.getError();
		if (loadError != null) {
			error = loadError;
		}

		ForecastWeatherModel weatherModel = (ForecastWeatherModel)entity.getWeatherModel();
		if (weatherModel == null) return;

		myLastResponseProviderId = weatherModel.providerId;
		myWeatherLink = weatherModel.link;
		myUserPageUrl = weatherModel.link.getUrl();
        myUpdateTime = weatherModel.getUpdateTime();
		forecastPoints = weatherModel.points;
		
		if (forecastPoints.size() == 0) {
			// empty server response
			Debug.error("forecastPoints are empty, skipped");
			return;
		}

		long from = 0;
		long to = 0;
		WeatherPoint firstPoint = forecastPoints.get(0);
        WeatherPoint lastPoint = forecastPoints.get(forecastPoints.size() - 1);
		from = firstPoint.getStart();
        to = lastPoint.getEnd();
		if (from == 0 || to == 0) {
			Debug.error("ForecastWeather.update(), start or end time is missing");
			return;
		}

		myTimeRange = new TimeRange(from, to);
        myFinishTime =  weatherModel.finish;
	}

	/**
	 * Example: a first point from 06:00 to 09:00 and a second from 09:00 to 10:00 give the grid
	 * [0,0,0,1], so hour 3 after the start maps to point 1. More than 500 points throws. A point
	 * whose start is after its end stops the grid there. A point longer than 100 hours adds no
	 * entries, and it throws only in debug builds.
	 */
	private void buildHourGrid() {
		int forecastPointCount = forecastPoints.size();
		if (forecastPointCount == 0) return;

		myHourGrid = new ArrayList<Long>();

		long firstForecastHour = Time.toHours(forecastPoints.get(0).getStart());

		if (forecastPointCount > 500 || forecastPointCount < 0) throw new RuntimeException("forecastPointCount is too big, value=" + forecastPointCount);

		for (int i = 0; i < forecastPointCount; i++) {
			WeatherPoint p = forecastPoints.get(i);
			long start = p.getStart();
			long end = p.getEnd();
            
            if (start > end) {
                Debug.error("forecast interval, from > to");
                break;
            }
            
			long startHour = Time.toHours(start);
			long endHour = Time.toHours(end);

			long expectedIndex = startHour - firstForecastHour;
			// Debug check
			if (expectedIndex != myHourGrid.size()) {
				Debug.error("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + expectedIndex + ", grid.length=" + myHourGrid.size());
			}
			// Counts whole hours between the values from Time.toHours, so a point that starts and
			// ends within the same hour adds no grid entries.
			long nhours = endHour - startHour;
			
			if (nhours > 100) {
				if (Debug.isDebug) {
					throw new RuntimeException("nhours is too big, value=" + nhours + ", from=" + start + ", from.text=" + p.getStartText() + ", parsed=" + Time.parse(p.getStartText()) + ", to=" + end + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName());
				}
			}
			else {
				pushPointIndexToHourGrid(nhours, i);
			}
		}
	}

	private void pushPointIndexToHourGrid(long nhours, long pointIndex) {
		for (int j = 0; j < nhours; j++) {
			myHourGrid.add(pointIndex);
		}
	}

	/**
	 * Returns null until a grid exists, that is, until a non-empty forecast has been read.
	 */
	public WeatherPoint findForecastPointForGmt(long timeGmt) {
		if (myHourGrid == null) return null;
		int index = findForecastPointIndexForGmt(timeGmt);
		if (index == -1) return null;
		return forecastPoints.get(index);
	}

	/**
	 * Keeps the points that overlap the interval: the end must be strictly after from and the
	 * start at or before to. A point ending exactly at from is excluded.
	 */
	public List<WeatherPoint> findForecastPoints(final long from, final long to) {
		return ListUtil.filter(forecastPoints, new ListUtil.Condition<WeatherPoint>() {
			@Override
			protected boolean condition() {
				return item.getEnd() > from && item.getStart() <= to;
			}});
	}


	/**
	 * The shared myTempYoNumber is reused on every call. Its value is interpolated toward the next
	 * point's temperature by the elapsed fraction of this point. Example: gmt 07:30 inside a point
	 * from 06:00 to 09:00 gives position 1.5 / 3 = 0.5. Returns NaN when no point covers gmt.
	 */
	public float findTemperatureForGmt(long gmt) {
		WeatherPoint point = findForecastPointForGmt(gmt);
		if (point == null) return Float.NaN;

		
		MomentWeather weather = point.getWeather();
		YoNumber temperature = myTempYoNumber;
		temperature.setValue(weather.temperature.getValue());
		WeatherPoint nextPoint = point.getNext();
		if (nextPoint != null) {
			float position = (float) (gmt - point.getStart()) / (point.getEnd() - point.getStart());
			MomentWeather nextWeather = nextPoint.getWeather();
			temperature.interpolate(nextWeather.temperature, position);
		}
		
		return temperature.value;
	}

	public MomentWeather findWeatherForGmt(long timeGmt){
		WeatherPoint point = findForecastPointForGmt(timeGmt);
		if (point == null) return null;
		return point.getWeather();
	}

	/**
	 * Looks up the forecast point index through the hour grid
	 */
	public int findForecastPointIndexForGmt(long gmt) {
		if (gmt == 0) return -1;
		if (myTimeRange == null) return -1;

		// hours since the start of the forecast
		int hourIndex = (int) Math.floor((gmt - myTimeRange.start) / 1000.0F / 60.0F / 60.0F);

		if (hourIndex < 0 || hourIndex > myHourGrid.size() - 1) return -1;
        
		return (int)(long)myHourGrid.get(hourIndex);
	}

	public Object getData() {
		return myData;
	}

	/**
	 * Reports only whether points were read; it says nothing about expiration.
	 */
	public boolean have() {
		return forecastPoints.size() != 0;
	}

	public long getUpdateTime() {
		return myUpdateTime;
	}

	public String resolveProviderId() {
		return myLocation.resolveProviderId("forecast");
	}

	private String myUserPageUrl;
	public String getUserPageUrl() {
		return myUserPageUrl;
	}

	public TimeRange getTimeRangeGmt() {
		return myTimeRange;
	}

    public long getFinishTime() {
        return myFinishTime;
    }

	private String getResolvedId() {
		return myLocation.getResolvedId();
	}

	/**
	 * Repeated values are ignored. The updater is run on the main thread, and the call is skipped
	 * once dispose() has released the updater.
	 */
	public void setAutoUpdate(final boolean value) {
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;
		Platform.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (myAutoUpdater != null) myAutoUpdater.run(value);
			}});
	}

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		update();
	}

	/**
	 * The finish time is used when it is set; otherwise the range end is used, converted to the
	 * location's local time. Example: an end at 12:00 local, three days after today, is moved back
	 * a day; a day delta of 2 plus one gives 3.
	 */
	public int findForecastDayCount() {
		 TimeRange range = getTimeRangeGmt();
         if(range == null) return 0;
         
         long endTimeMs = getFinishTime();
         if(endTimeMs == 0) endTimeMs = range.end;
         
         float tz = myLocation.getInfo().getTimeZone();
         long endTime = Time.toLocal(endTimeMs, tz);
         long todayTime = createTodayDate();
         
         // an end up to 15 o'clock counts to the previous day
         long lastDayTime = Time.hourOfDay(endTime) <= 15 ? endTime - Time.DAY : endTime;
         int dayCount = (int) Time.getDayDelta(lastDayTime, todayTime) + 1;
         if(dayCount <= 0) return 0;
         
         return dayCount;
	}
    
    /**
     * Reads the range from myLocation.weather.forecast rather than from this object. Outside
     * tests, when Time.getDayDelta(forecast start, today) exceeds 5, the forecast's start date
     * replaces the clock's date.
     */
    public long createTodayDate(){
        float tz = myLocation.getInfo().getTimeZone();
        long todayTime = Time.getLocalTime(tz);
        ForecastWeather forecast = myLocation.weather.forecast;
        if(forecast.getTimeRangeGmt() != null && !Debug.isTest){
        	// let's check that todayTime is not too different than
        	// forecast start time. If it is, probably dates are wrong
            long forecastStartTime = forecast.getTimeRangeGmt().start;

            long forecastDate = Time.toLocal(forecastStartTime, tz);
        	if(Time.getDayDelta(forecastDate, todayTime) > 5){
        		Debug.warn("Date is setWrong on computer probably");
        		todayTime = forecastDate;
        	}
        }
        
        return todayTime;
    }

	public boolean isDebugJson() {
		return myDebugJson != null;
	}

	public String getDataProviderId() {
		return myLastResponseProviderId;
	}

	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}

	/**
	 * Equal values are ignored. Only the cache is re-read; the auto-updater keeps its earlier
	 * request until onLocationChange or a provider change rebuilds it.
	 */
	public void setProviderId(String value) {
		if(Require.equal(myProviderId, value)) return;
		myProviderId = value;
		update();
	}
	
	public String toStringFirstPoint() {
		// Returns "no" when there are no points.
		if (!have()) return "no";
		StringBuilder b = new StringBuilder();
		b.append("provider=" + myLastResponseProviderId + "\nexpired=" + isExpired());
		List<WeatherPoint> points = forecastPoints;
		if(points.size() == 0) return b.toString();
		
		b.append("\nfirst point\n");
		b.append(points.get(0).toString());
		return b.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("provider=" + myLastResponseProviderId + "\nexpired=" + isExpired() + "\n");
		for(int i = 0; i < forecastPoints.size(); i++){
			WeatherPoint p = forecastPoints.get(i);
			b.append(i);
			b.append("  ");
			b.append(p.toStringShallow());
			b.append("\n\n");
		}
		return b.toString();
	}
}
