package yo.host;

import yo.lib.model.weather.cache.WeatherCachePurgeTask;

/**
 * Cleans the caches once options work has settled: the weather cache files that expired.
 */
public class CacheCleaner {
    public void clean() {
        // Every clean() starts a new purge task.
        new WeatherCachePurgeTask().start();
    }
}
