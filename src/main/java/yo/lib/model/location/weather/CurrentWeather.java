/*
 * Keeps one location's current weather in step with the cache. Cache change events, provider
 * changes and location changes call update(), which reads the cache entity on the main thread and
 * posts a clone to the location's thread. There readEntity replaces every field and dispatches
 * onChange. Load tasks started anywhere for this location's "current" request are announced again
 * through onNewTask. The auto updater is created here, and it is run and disposed on the main
 * thread.
 */
package yo.lib.model.location.weather;

import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskLaunchEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.ThreadController;
import rs.lib.time.Time;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Current weather for one location, kept on the location's thread like ForecastWeather: it
 * follows the cache (WeatherCache.onWeatherChange) and announces the location's weather loads
 * (onNewTask, a TaskLaunchEvent of a ThreadSwitchTask) and its changes (onChange).
 */
public final class CurrentWeather {
	/**
	 * readEntity replaces this object instead of changing it in place, so a holder of an earlier
	 * reference keeps the earlier weather.
	 */
	public MomentWeather weather = new MomentWeather();
	/**
	 * Null when there is no entity or the entity carries no error.
	 */
	public LoadError error;
	public EventDispatcher onChange = new EventDispatcher<>();
	public EventDispatcher onNewTask = new EventDispatcher<>();

	private Location myLocation;
	private ThreadController myThreadController;
	private WeatherUpdater myAutoUpdater;
	private boolean myIsAutoUpdate;
	private boolean myIsDisposed;
	private String myProviderId;
	private String myDataProviderId;
	private long myUpdateTime;
	/** GMT time after which the weather is past the server's max-age; 0: no weather. */
	private long myExpireTime;

	private final EventListener onWeatherChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent) event;
			final String locationId = e.locationId;
			// Only "current" changes that carry a location id are passed on; the id is compared
			// later, on the location's thread.
			if (locationId == null || !"current".equals(e.requestId)) return;
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					// These checks run when the post executes, so a dispose or a change of
					// resolved id that comes in between is seen.
					if (myIsDisposed || !locationId.equals(myLocation.getResolvedId())) return;
					update();
				}
			});
		}
	};

	private final EventListener onLoadTaskLaunch = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) return;
			// Every event on WeatherManager.onNewTask is cast to a launch of a WeatherLoadTask.
			final WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
			final WeatherRequest request = task.getRequest();
			if (!"current".equals(request.getRequestId())) return;
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed || request.getLocationId() == null || !request.getLocationId().equals(myLocation.getResolvedId())) return;
					ThreadSwitchTask switchTask = new ThreadSwitchTask(task, "CurrentWeather, ThreadSwitchTask");
					onNewTask.dispatch(new TaskLaunchEvent(switchTask));
				}
			});
		}
	};

	public CurrentWeather(Location location) {
		myLocation = location;
		// The location's thread is fixed here, and every later post to myThreadController goes to
		// it.
		myThreadController = location.getThreadController();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "current/" + location.name;
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
	}

	public void dispose() {
		myIsDisposed = true;
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		// The updater teardown and the nulling of myLocation happen on the main thread, the same
		// thread where update() and setAutoUpdate use them.
		Platform.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
				myLocation = null;
			}
		});
	}

	public void onLocationChange() {
		// The updater gets a request built for the current id and provider before the cache is
		// read again.
		myAutoUpdater.setRequest(createRequest());
		update();
	}

	/** Starts a load, or returns the one running for the location; null without a YoServer. */
	public WeatherLoadTask reload(boolean repeatOnServerCacheOfLocalCache) {
		if (YoServer.geti() == null) return null;
		WeatherRequest request = createRequest();
		// A single flag sets both options, so a forced reload skips the local cache and the server
		// cache together.
		request.ignoreLocalCache = repeatOnServerCacheOfLocalCache;
		request.ignoreServerCache = repeatOnServerCacheOfLocalCache;
		// A load already running for the same location, "current" and provider is returned
		// instead. That task keeps its own request, so the ignore flags set above are not used.
		WeatherLoadTask existingTask = WeatherManager.geti().findWeatherTask(request.getLocationId(), "current", request.getProviderId());
		if (existingTask != null) return existingTask;
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.start();
		return task;
	}

	public WeatherRequest createRequest() {
		// The request uses getId(), while cache events and load launches are matched against
		// getResolvedId().
		WeatherRequest request = myLocation.getManager().createWeatherRequest(myLocation.getId(), "current", myProviderId);
		request.clientItem = myLocation.clientItem;
		return request;
	}

	public void setProviderId(String value) {
		// This compare also handles null, so an unchanged provider returns without a cache read.
		if (value == null ? myProviderId == null : value.equals(myProviderId)) return;
		myProviderId = value;
		update();
	}

	public void setAutoUpdate(final boolean value) {
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;
		// If dispose has already nulled the updater, this post does nothing.
		Platform.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (myAutoUpdater != null) myAutoUpdater.run(value);
			}
		});
	}

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	/** The weather is older than the server's max-age (or there is none). */
	public boolean isExpired() {
		// An expire time of 0 always counts as expired; with expire time T, a current GMT of T+1
		// is expired and T is not.
		return myExpireTime == 0 || Time.getCurrentGmt() > myExpireTime;
	}

	public long getUpdateTime() {
		return myUpdateTime;
	}

	public String getDataProviderId() {
		return myDataProviderId;
	}

	/** Reads the location's cache entity on the main thread, then takes it over on this thread. */
	private void update() {
		Platform.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (myLocation == null || myIsDisposed) return;
				WeatherCacheEntity.Callback callback = new WeatherCacheEntity.Callback() {
					@Override
					public void run(WeatherCacheEntity entity) {
						if (myLocation == null) return;
						// A clone, not the cache's own entity, goes to the location's thread.
						final WeatherCacheEntity copy = entity == null ? null : (WeatherCacheEntity) entity.clone();
						myThreadController.post(new Runnable() {
							@Override
							public void run() {
								if (!myIsDisposed) readEntity(copy);
							}
						});
					}
				};
				// A geo location takes the best transient "current" entity instead of one looked
				// up by its own request.
				if (myLocation.isGeoLocation()) myLocation.getManager().findBestTransientWeatherEntity(true, "current", callback);
				else myLocation.getManager().requestCacheWeatherEntity(true, createRequest(), callback);
			}
		});
	}

	private void readEntity(WeatherCacheEntity entity) {
		// Every field is reset first, so nothing from the previous entity survives a null entity
		// or an entity without a model.
		weather = new MomentWeather();
		error = null;
		myUpdateTime = 0;
		myDataProviderId = null;
		myExpireTime = 0;
		if (entity != null) {
			error = entity.getError();
			CurrentWeatherModel model = (CurrentWeatherModel) entity.getWeatherModel();
			if (model != null) {
				weather = model.weather;
				myUpdateTime = model.getUpdateTime();
				myDataProviderId = model.providerId;
				// The expire time is taken only along with a model, so an entity with only an
				// error stays expired.
				myExpireTime = entity.getExpireTime();
			}
		}
		// onChange fires after every read, whether or not any value differs.
		onChange.dispatch(new EventMessage("change", new Object()));
	}
}
