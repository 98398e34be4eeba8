package yo.lib.model.weather.cache;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.task.AsyncTask;
import rs.lib.time.Time;
import yo.lib.model.location.database.IOExecutor;

/**
 * Deletes the weather cache files of entries that expired by WeatherCache's rule (no successful
 * download, or one older than 1 day for current and 3 days for forecast weather), and files that
 * do not read as an entry. Runs on the IO executor.
 */
public class WeatherCachePurgeTask extends AsyncTask {
	private static final long CURRENT_WEATHER_EXPIRATION_MS = 24 * 60 * 60 * 1000L;
	private static final long FORECAST_WEATHER_EXPIRATION_MS = 3 * 24 * 60 * 60 * 1000L;

	private final File myDir;

	public WeatherCachePurgeTask() {
		setName("WeatherCachePurgeTask");
		setExecutor(IOExecutor.geti().getExecutor());
		myDir = WeatherCache.getCacheDir(Platform.getInstance().getContext());
	}

	@Override
	protected void doRun() {
		File[] files = myDir.listFiles();
		// listFiles() gives null when the folder is missing or cannot be listed, and then there is
		// nothing to purge.
		if (files == null) return;
		long now = Time.getCurrentGmt();
		int count = 0;
		for (File file : files) {
			// Only cache entry files are read. Any other file in the folder is left alone.
			if (!file.getName().endsWith(WeatherCache.CACHE_FILE_EXTENSION)) continue;
			// Only files actually removed are counted. A file whose delete fails stays until the
			// next run.
			if (isExpired(file, now) && file.delete()) count++;
		}
		Debug.log("WeatherCachePurgeTask", "%d of %d files deleted", count, files.length);
	}

	private static boolean isExpired(File file, long now) {
		WeatherCacheEntity entity;
		try {
			entity = WeatherCacheEntity.readFile(file);
		} catch (IOException | JSONException e) {
			// A file that cannot be read or parsed counts as expired, so it is deleted.
			return true;
		}
		if (entity == null) return true;
		long time = entity.getSuccessfulDownloadTime();
		if (time == 0) return true;
		// A forecast entry downloaded 2 days ago is kept, while a current one of the same age is
		// deleted.
		long period = entity.getRequestId().indexOf("forecast") == 0 ? FORECAST_WEATHER_EXPIRATION_MS : CURRENT_WEATHER_EXPIRATION_MS;
		// The comparison is strict, so an entry exactly one period old is kept.
		return now - time > period;
	}
}
