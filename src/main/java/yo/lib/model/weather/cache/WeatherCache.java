/*
 * Keeps an in-memory map of weather cache entities, keyed by location, request type and provider
 * id, and fills it from downloaded JSON or from download errors. It writes changed entries to
 * per-key JSON files under the app cache's "weather" directory. Mutators mark an entity
 * save-pending and invalidate the observable value; doValidate then calls save(), which purges
 * expired entries (deleting their files on a background task) and starts a SaveTask for the
 * pending entities. Only one SaveTask runs at a time: a save requested meanwhile sets a flag, and
 * the finish listener starts one more task with whatever is pending by then. Public mutators throw
 * unless called on the main thread, and changes are announced through onWeatherChange.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.io.FileWriteTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.AsyncTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskGroup;
import rs.lib.value.ObservableValue;
import rs.lib.time.Time;
import rs.lib.util.Require;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

public class WeatherCache extends ObservableValue<Map<String, WeatherCacheEntity>> {
    public static final String CACHE_FILE_EXTENSION = ".json";
    /**
     * Expiration periods used by purge, measured from an entity's last successful download.
     * Request ids starting with "forecast" get 3 days; every other request id gets 1 day.
     */
    private static long CURRENT_WEATHER_EXPIRATION_MS = 24*60*60*1000L; //1 day
    private static long FORECAST_WEATHER_EXPIRATION_MS = 3*24*60*60*1000L; //3 days
    private static final String LOG_TAG = "WeatherCache";
    /**
     * Upper bound for the HTTP maxAge header, in seconds (86400). A larger value is logged and
     * clamped to this.
     */
    private static final int MAX_AGE_LIMIT_SEC = 24*60*60;
    /**
     * Assigned from outside the class; purge does nothing while this is null.
     */
    public UsedLocationIdsProvider usedLocationIdsProvider;
    /**
     * Non-null while a SaveTask is in flight; save() uses it to avoid starting a second concurrent
     * writer.
     */
    private Task myRunningSaveTask;
    /**
     * Set when save() is called during a running save, so the finish listener knows to write
     * again.
     */
    private boolean myIsSavePending;
    /**
     * Runs when a SaveTask finishes. It either starts a follow-up task with the entities that
     * became pending meanwhile, or clears myRunningSaveTask so the next save() starts directly.
     * The restart path does not call purge.
     */
    private EventListener<Event> onSaveTaskFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			Debug.debug("WeatherCache.onSaveTaskFinish()");
			// Detach from the finished task before the field may be reassigned to a new task.
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				}
				catch (OutOfMemoryError e) {
					Debug.warn("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
				}
			}
			else {
				myRunningSaveTask = null;
			}
		}
	};

	/**
	 * Supplies location ids to the cache. In the shown code, purge only checks whether a provider
	 * has been set.
	 */
	public abstract static class UsedLocationIdsProvider {

    	public abstract Set<String> provideUsedLocationIds();
    }
	
    /**
     * Receives a WeatherChangeEvent whenever an entity's model or error changes. onSaveTaskLaunch
     * receives a "start" TaskEvent targeting the SaveTask as it begins.
     */
    public EventDispatcher onWeatherChange = new EventDispatcher();
    public EventDispatcher onSaveTaskLaunch = new EventDispatcher();
    
    public WeatherCache() {
		// A concurrent map lets purge remove entries while iterating the key set without a
		// ConcurrentModificationException.
		super(new ConcurrentHashMap<String, WeatherCacheEntity>());
	}
	
	/**
	 * Groups one FileWriteTask per entity. Each entity's JSON is produced in the constructor, so
	 * changes made after construction are not part of that write. The writes run on the shared IO
	 * executor.
	 */
	private class SaveTask extends TaskGroup  {

		private final List<WeatherCacheEntity> myEntities;

		public SaveTask(List<WeatherCacheEntity> entities) {
			myEntities = entities;
			Context context = Platform.getInstance().getContext();
			for (int i=0;i< myEntities.size();i++) {
				WeatherCacheEntity entity = myEntities.get(i);
				// The file name comes from createCacheFileName, so a key such as "loc_current_p"
				// is written as "loc_current_p.json".
				File file = new File(getCacheDir(context), createCacheFileName(entity));
				// Creates the cache directory when it is missing.
				file.getParentFile().mkdirs();
				FileWriteTask task = new FileWriteTask(file.getAbsolutePath(), entity.toJson());
				task.setExecutor(IOExecutor.geti().getExecutor());
				add(task);
			}
		}

		@Override
		protected void doStart() {
			// Listeners are told about the launch before super.doStart() begins the child file
			// writes.
			TaskEvent e = new TaskEvent("start");
            e.setTarget(this);
            onSaveTaskLaunch.dispatch(e);
            super.doStart();
		}
		
	}
	
	/**
	 * Main-thread only. If a save is already running, this only sets the pending flag and returns;
	 * the finish listener performs the follow-up write.
	 */
	private void save() {
		Debug.debug("WeatherCache", "WeatherCache.save()");
        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }
		// Purging first removes expired entities from the map, so they are not written back to
		// disk.
		purge();
		myRunningSaveTask = new SaveTask(getEntitiesForSaving());
		myRunningSaveTask.setName("myRunningSaveTask");
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
			myRunningSaveTask.start();
		}
		catch (OutOfMemoryError e) {

		}
	}

	/**
	 * Returns the save-pending entities and clears their flags, so each change is queued for
	 * writing once. Example: three entries with one pending gives a one-item list and logs
	 * total=3, updated=1.
	 */
	private List<WeatherCacheEntity> getEntitiesForSaving() {
		Map<String, WeatherCacheEntity> map = getData();
		List<WeatherCacheEntity> res = new ArrayList<WeatherCacheEntity>(map.size());
		Set<String> keys = map.keySet();
		for (String key: keys) {
			WeatherCacheEntity entity = map.get(key);
			if (entity.isSavePending()) {
				res.add(map.get(key));
				entity.setSavePending(false);
			}
		}
		log("getUpdatedEntities: total=%d, updated=%d", map.size(), res.size());
		return res;
	}
	
	/**
	 * Removes the entry from memory only; any cache file on disk is left in place. The key uses
	 * the entity's stored location id as-is.
	 */
	public void removeEntity(WeatherCacheEntity entity) {
		Debug.log("WeatherCache", "removeEntity: %s", entity);
		Map<String, WeatherCacheEntity> data = getData();
		data.remove(createCacheKey(entity));
	}
	
	/**
	 * A cancelled task is ignored, even before the main-thread check. A load error is recorded on
	 * the entity. A null response throws in debug builds and is only logged otherwise. A response
	 * without a "weather" object is reported to Crashlytics and dropped. Every other response goes
	 * to putJson.
	 */
	public void afterWeatherDownload(WeatherDownloadTask task) {
        if (task.isCancelled()) return;
        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        WeatherRequest request = task.getRequest();
        String id = request.getLocationId();
        String requestId = request.getRequestId();
        String providerId = request.getProviderId();
        JSONObject response = task.getJson();
        if (Debug.verbose) Debug.debug("WeatherCache.update(), locationId=" + id + ", requestId=" + requestId + ", providerId=" + providerId);
        LoadError error = task.getError();
        if (error != null) {
			onWeatherDownloadError(task);
			return;
        }

        if (response == null) {
            String msg = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
            if (Debug.isDebug) throw new RuntimeException("WeatherCache.update(), response is null\n" + msg);
            Debug.error("WeatherCache.update(), response is null", msg);
            return;
        }
        JSONObject weather = JsonUtil.getObject(response, "weather");
        if (weather == null) {
			StringBuilder b = new StringBuilder();
			b.append("weather is null, response...\n");
			b.append(response != null ?  response.toString() : "null");
			b.append(", response.data...\n");
			b.append(task.debugGetData());
			b.append("\n");
			b.append("url=");
			b.append(task.getUrl());
			IllegalStateException e = new IllegalStateException(b.toString());
			Crashlytics.logException(e);
        	return;
        }
        putJson(request, response);
	}

	/**
	 * getEntity with force=true creates the entry if absent. An existing weather model is kept,
	 * and only the error, the download time and the station id change. The successful download
	 * time is not touched, so purge still expires the entry based on the last success.
	 */
	private void onWeatherDownloadError(WeatherDownloadTask task) {
		WeatherRequest request = task.getRequest();
		LoadError error = task.getError();
		long gmt = Time.getCurrentGmt();
		WeatherCacheEntity entity = getEntity(request, true);
		entity.setError(error);
		entity.setDownloadTime(gmt);
		entity.setStationId(request.getStationId());
		entity.setSavePending(true);
		invalidate();
		
		// Unlike putJson, the event carries the request's provider id, which may be null.
		WeatherChangeEvent event = new WeatherChangeEvent(request.getLocationId(), request.getRequestId(), request.getProviderId());
		onWeatherChange.dispatch(event);
	}

	/**
	 * The provider id from weather.provider.id is required; without it the request is recorded in
	 * Crashlytics and an exception is thrown. Location server info is updated before the model is
	 * built. If httpHeaders is missing, the method returns after that update, without storing the
	 * model or dispatching an event.
	 */
	public void putJson(WeatherRequest request, JSONObject originJson) {
        String requestId = request.getRequestId();
        String id = request.getLocationId();
        long gmt = Time.getCurrentGmt();
        JSONObject json = JsonUtil.getObject(originJson, "weather");
        WeatherModel model;
        String serverProviderId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
        StationInfo stationInfo = null;
        if (Require.equal(requestId, "current")) {
            // Station info is read only for "current" requests; forecast requests pass null.
            stationInfo = StationInfo.fromJson(JsonUtil.getObject(json, "station"));
        }
        if (serverProviderId == null) {
        	Crashlytics.setString("request", request.toString());
        	throw new IllegalStateException("serverProviderId is null");
        }
        updateServerLocationInfo(request, serverProviderId, stationInfo);

        if ("current".equals(requestId)) {
            model = new CurrentWeatherModel();
            model.readJson(json);
        }
        else if ("forecast".equals(requestId)) {
            model = new ForecastWeatherModel();
            model.readJson(json);
            long updateTime = model.getUpdateTime();
            long age = Time.getCurrentGmt() - updateTime;
            // Two days in milliseconds (172,800,000). An older forecast only triggers a warning
            // and is still stored.
            long period = 2*24*60*60*1000;
            if (age > period) {
                Debug.warn("ForecastWeatherModel update time is older than 2 days, updateTime=" + updateTime + ", gmt=" + gmt);
            }

        }
        else {
            throw new IllegalArgumentException("Unknown request type " + requestId);
        }

        JSONObject httpHeaders = JsonUtil.getObject(originJson, "httpHeaders");
        if (httpHeaders == null) {
            Debug.log("WeatherCache.this.fillResponse(), httpHeaders missing");
            return;
        }


        // Stays -1 when maxAge is absent or unparseable, and that value is stored as the entity's
        // expire age. Example: maxAge 100000 is clamped to 86400.
        int age = -1;

        try {
            age = JsonUtil.getInt(httpHeaders, "maxAge");
        }
        catch (NumberFormatException e) {
            Debug.log("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
        }

        if (age > MAX_AGE_LIMIT_SEC) {
            Debug.error("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + age);
            age = MAX_AGE_LIMIT_SEC;
        }

        if (Debug.verbose) Debug.debug("WeatherCache.update(), before entity.setDownloadTime(), locationId=" + id + ", requestId=" + requestId + ", providerId=" + serverProviderId +
                ", gmt=" + gmt + ", gmt.toString()=" + WeatherCacheEntity.downloadTimeToString(gmt));

        // put is called without saving or notifying because this method sets the error, times and
        // station first. Listeners then get a single event for a fully updated entity.
        WeatherCacheEntity entity = put(request, model, false, false);
        entity.setError(null);
        entity.setSuccessfulDownloadTime(gmt);
        entity.setExpireAgeSec(age);
        entity.setDownloadTime(gmt);
        entity.setStationId(request.getStationId());
        entity.setSavePending(true);
        invalidate();

        WeatherChangeEvent event = new WeatherChangeEvent(id, requestId, serverProviderId);
        onWeatherChange.dispatch(event);
    }
    
    /**
     * The key uses the normalized location id and the resolved server provider id. An existing
     * entity is reused, so only its model is replaced while its times and error are kept.
     * saveAsync marks it pending and invalidates; notify dispatches a change event.
     */
    public WeatherCacheEntity put(WeatherRequest request, WeatherModel weather, boolean saveAsync, boolean notify) {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		String serverProviderId = request.resolveServerProviderId();
		String locationId = LocationUtil.normalizeId(request.getLocationId());
		String key = createCacheKey(LocationUtil.normalizeId(locationId), request.getRequestId(), serverProviderId);
		Map<String, WeatherCacheEntity> cache = getData();
		WeatherCacheEntity entity = cache.get(key);
		if (entity == null) {
			entity = new WeatherCacheEntity(locationId, request.getRequestId(), serverProviderId);
		}
		entity.setWeatherModel(weather);
		cache.put(key, entity);
		if (saveAsync) {
			entity.setSavePending(true);
			invalidate();
		}
		if (notify) {
			WeatherChangeEvent event = new WeatherChangeEvent(locationId, request.getRequestId(), serverProviderId);
            onWeatherChange.dispatch(event);
		}
		return entity;
	}

	/**
	 * Stores the entity under a key built from its normalized location id. The entity is not
	 * marked save-pending and the value is not invalidated, so nothing is written to disk here.
	 * The event carries the entity's location id unnormalized.
	 */
	public void putEntity(WeatherCacheEntity entity) {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		String key = createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getProviderId());
		getData().put(key, entity);
		WeatherChangeEvent event = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
		onWeatherChange.dispatch(event);
	}

	/**
	 * Records the provider the server chose only when the request named none, and the station only
	 * when the request named none. Applied changes propagate through the location info with its
	 * server delta flagged. An unknown location id logs a warning and changes nothing.
	 */
	private void updateServerLocationInfo(WeatherRequest request, String serverProviderId, StationInfo stationInfo) {
        String locationId = request.getLocationId();
        String requestId = request.getRequestId();
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(locationId);
        if (info == null) {
            Debug.warn("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
            return;
        }
        ServerLocationInfo serverInfo = info.getServerInfo();

        if (Require.equal("current", requestId)) {
            if (request.getProviderId() == null) {
                serverInfo.setCurrentProviderId(serverProviderId);
            }

            if (request.getStationId() == null) {
                serverInfo.setStationInfo(stationInfo);
            }
        }
        else if (Require.equal("forecast", requestId)) {
            if (request.getProviderId() == null) {
                serverInfo.setForecastProviderId(serverProviderId);
            }
        }

        if (serverInfo.isInvalid()) {
            if (Debug.verbose) Debug.debug("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
            serverInfo.apply();
            info.requestDelta().server = true;
            info.apply();
        }
    }

    /**
     * Builds an {"id", "message"} node: the LoadError id for load errors, otherwise the
     * exception's class name. A JSON failure is rethrown unchecked.
     */
    private JSONObject createErrorNode(Exception e) {
        JSONObject errorNode = new JSONObject();
        try {
            String id = e.getClass().getName();
            if (e instanceof LoadError) id = ((LoadError)e).getId();
            errorNode.put("id", id);
            errorNode.put("message", e.getMessage());

        }
        catch (Exception e2) {
            throw new RuntimeException(e2);
        }
        return errorNode;
    }
    
    /**
     * With force=false an absent entry yields null. As in put(), the location id is normalized
     * for the key.
     */
    public WeatherCacheEntity getEntity(WeatherRequest request, boolean force) {
    	String serverProviderId = request.resolveServerProviderId();
        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        String key = createCacheKey(LocationUtil.normalizeId(request.getLocationId()), request.getRequestId(), serverProviderId);
        Map<String, WeatherCacheEntity> cache = getData();
        // The map cannot hold null values, so a present key always returns a real entity here.
        if (cache.containsKey(key)) return cache.get(key);
        WeatherCacheEntity entity = cache.get(key);
        // A forced entity is inserted without being marked for saving and without an event.
        if (entity == null && force) {
        	entity = new WeatherCacheEntity(LocationUtil.normalizeId(request.getLocationId()), request.getRequestId(), serverProviderId);
    		cache.put(key, entity);
        }
		return entity;
	}
	
	/**
	 * Loads the entity through a WeatherLoadFromCacheTask and hands the task's entity to the
	 * callback when it finishes. A null callback is allowed; a null request throws.
	 */
	public void asyncRequestEntity(WeatherRequest request, final WeatherCacheEntity.Callback callback) {
		if (request == null) throw new IllegalStateException("request is null");
		final WeatherLoadFromCacheTask cacheLoadTask = new WeatherLoadFromCacheTask(request);
		cacheLoadTask.onFinishCallback = new Task.FinishCallback() {

			@Override
			public void onFinish(TaskEvent e) {
				WeatherCacheEntity entity = cacheLoadTask.getEntity();
				if (callback != null) callback.run(entity);
			}
		};
		cacheLoadTask.start();
	}

	/**
	 * Entities without a weather model are always kept. Entities never successfully downloaded are
	 * removed. Others are removed once older than their expiration period. Example: a "current"
	 * entity downloaded 25 hours ago is removed (25h > 24h), while a forecast of the same age
	 * stays. Files are deleted afterwards on a background task.
	 */
	private void purge() {
		long now = Time.getCurrentGmt();
		if (usedLocationIdsProvider == null) {
			Debug.log("WeatherCache.purge() skipp, usedLocationIdsProvider missing");
			return;
		}
		Map<String, WeatherCacheEntity> map = getData();
		final List<WeatherCacheEntity> toRemove = new ArrayList<WeatherCacheEntity>();
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			WeatherCacheEntity entity = map.get(key);
			if (entity.getWeatherModel() == null) {
				continue;
			}
			boolean remove = false;
			String requestId = entity.getRequestId();
				
			long expirationPeriod = CURRENT_WEATHER_EXPIRATION_MS;
			// indexOf(...) == 0 means the request id starts with "forecast".
			if (requestId.indexOf("forecast") == 0) expirationPeriod = FORECAST_WEATHER_EXPIRATION_MS;
			
			long successfullDownloadTime = entity.getSuccessfulDownloadTime();
			
			if (successfullDownloadTime == 0) {
				// never downloaded successful so no known date
				log("purge: successfullDownloadTime null so removing " + entity);
				it.remove();
				map.remove(key);
				toRemove.add(entity);
				continue;
			}
			
			if (now - successfullDownloadTime > expirationPeriod) {
				log("purge: Weather request removed because it is expired " + entity);
				remove = true;
			}
			
			if (remove) {
				it.remove();
				map.remove(key);
				toRemove.add(entity);
			}
		}
		log("purge: %d entities left in memory", map.size());
		// If nothing was removed, no delete task is started.
		if (toRemove.isEmpty()) return;
		new AsyncTask() {
			
			@Override
			protected void doRun() {
				log("performDelete: records to remove %d", toRemove.size());
				File cacheDir = getCacheDir(Platform.getInstance().getContext());
				for (int i=0;i<toRemove.size();i++) {
					WeatherCacheEntity entity = toRemove.get(i);
					// The file name is rebuilt from the entity's stored ids, matching how SaveTask
					// named it.
					String path = createCacheFileName(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
					File file = new File(cacheDir, path);
					boolean deleted = file.delete();
					log("performDelete: %s deleted %b", file.getName(), deleted);
				}
			}
		}.start();
	}

	/**
	 * Carries the affected location, request and provider ids under the event type "change".
	 */
	public static class WeatherChangeEvent extends Event {
        public String locationId;
        public String requestId;
        public String providerId;


		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
            super("change");
            this.locationId = locationId;
            this.requestId = requestId;
            this.providerId = providerId;
        }
        
    }

	private String createCacheKey(WeatherCacheEntity entity) {
		return createCacheKey(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
	}

	/**
	 * Example: ("loc1", "current", "p") gives "loc1_current_p", and a null provider gives
	 * "loc1_current".
	 */
	public static String createCacheKey(String locationId, String requestId, String providerId) {
		String key = locationId + "_" + requestId;
		if (providerId != null) key += "_" + providerId;
		return key;
	}

    @Override
    protected void doValidate() {
        // Validation is what triggers a disk save after an invalidate().
        super.doValidate();
        save();
    }

    public static final String createCacheFileName(WeatherCacheEntity entity) {
		return createCacheFileName(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
	}

	/**
	 * Same as the cache key plus ".json", with GEONAMES_PREFIX removed when the key starts with
	 * it. Example: location "<prefix>123", request "current", no provider gives
	 * "123_current.json". String.replace removes every occurrence of the prefix, not just the
	 * leading one.
	 */
	public static final String createCacheFileName(String locationId, String requestId, String providerId) {
		String key = createCacheKey(locationId, requestId, providerId);
		if (key.startsWith(LocationUtil.GEONAMES_PREFIX)) return key.replace(LocationUtil.GEONAMES_PREFIX, "") + CACHE_FILE_EXTENSION;
		return key + CACHE_FILE_EXTENSION;
	}

	/**
	 * The "weather" subdirectory of the app's cache directory; SaveTask creates it with mkdirs
	 * before writing.
	 */
	public static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "weather");
	}

	private String path = null;

    /**
     * Formats the message with args under the class log tag.
     */
    private void log(String message, Object ...args) {
		Debug.log(LOG_TAG, message, args);
	}

}
