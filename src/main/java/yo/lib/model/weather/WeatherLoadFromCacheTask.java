package yo.lib.model.weather;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.task.AsyncTask;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Gets the cache entity of a request: from memory, else from its cache file, which it then puts
 * into the cache. getEntity() is null when neither has it. Main thread.
 */
public class WeatherLoadFromCacheTask extends AsyncTask {
	private final WeatherRequest myRequest;
	private WeatherCacheEntity myEntity;
	/**
	 * Volatile because the main thread writes it and doRun() reads it on the IO executor.
	 */
	private volatile File myFile;
	/**
	 * Written by doRun() on the IO executor and read by done() on the main thread.
	 */
	private volatile WeatherCacheEntity myLoadedEntity;

	public WeatherLoadFromCacheTask(WeatherRequest request) {
		myRequest = request;
		setName("WeatherLoadFromCacheTask, " + request);
		setExecutor(IOExecutor.geti().getExecutor());
	}

	public WeatherCacheEntity getEntity() {
		return myEntity;
	}

	@Override
	protected void doStart() {
		WeatherCache cache = WeatherManager.geti().getCache();
		// A memory hit finishes at once on the main thread, and the executor is never used.
		myEntity = cache.getEntity(myRequest, false);
		if (myEntity != null) {
			done();
			return;
		}
		String name = WeatherCache.createCacheFileName(LocationUtil.normalizeId(myRequest.getLocationId()), myRequest.getRequestId(), myRequest.resolveServerProviderId());
		myFile = new File(WeatherCache.getCacheDir(Platform.getInstance().getContext()), name);
		// Hands the work to the IO executor set in the constructor, which runs doRun().
		super.doStart();
	}

	@Override
	protected void doRun() {
		// Reset so a missing or unreadable file leaves null, never a stale result.
		myLoadedEntity = null;
		// A missing file is not an error, and getEntity() ends null.
		if (!myFile.isFile()) return;
		try {
			myLoadedEntity = WeatherCacheEntity.readFile(myFile);
		} catch (IOException | JSONException e) {
			Debug.warn("WeatherLoadFromCacheTask, cannot read " + myFile + ", " + e);
		}
	}

	@Override
	protected void done() {
		WeatherCache cache = WeatherManager.geti().getCache();
		// a download may have filled the entry while the file was read; it is newer than the file
		myEntity = cache.getEntity(myRequest, false);
		if (myEntity == null && myLoadedEntity != null) {
			cache.putEntity(myLoadedEntity);
			myEntity = myLoadedEntity;
		}
		// Dropped so the finished task holds only myEntity.
		myLoadedEntity = null;
		super.done();
	}
}
