/*
 * Runs the weather model against a stub server under Robolectric. Location info is downloaded
 * first. Current and forecast weather are then loaded for a location and written to per-location
 * cache files. Those files are read back after the memory cache is cleared and the server stopped,
 * and backdated entries are purged. The private await blocks on a task through ModelTestSupport's
 * polling await, and each test gets a new stub server in setUp that tearDown stops before calling
 * ModelTestSupport.restart().
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rs.lib.event.DataEvent;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.time.Time;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.LocationWeatherDelta;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;
import yo.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherModelTest {
	private StubServer server;
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own manager for
	 * creating requests and receiving location info.
	 */
	private final LocationManager manager = new LocationManager();

	@Before
	public void setUp() throws Exception {
		server = ModelTestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, pass or fail, so the next test starts from a new server made in
		// setUp.
		server.stop();
		ModelTestSupport.restart();
	}

	/**
	 * Waits only for the task to finish, success or failure; callers check isSuccess or getError
	 * themselves.
	 */
	private static void await(final Task task) throws Exception {
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.isFinished();
			}
		});
	}

	/**
	 * Cache files sit in the directory WeatherCache picks for the Robolectric application, named
	 * as the assertions below expect: numeric id, request type and provider id joined by
	 * underscores.
	 */
	private static File cacheFile(String name) {
		return new File(WeatherCache.getCacheDir(RuntimeEnvironment.getApplication()), name);
	}

	@Test
	public void locationWeatherIsDownloadedCachedReadAfterRestartAndPurged() throws Exception {
		// The location info has to be in LocationInfoCollection before the asserts below, which
		// read its station and provider from there.
		LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:2640729"), manager);
		infoTask.start();
		await(infoTask);

		Location location = new Location(manager, "test");
		location.setId("gn:2640729");
		// Both tasks are awaited without a start call, so reload hands back tasks already running;
		// the two loads run side by side.
		WeatherLoadTask current = location.weather.current.reload(false);
		WeatherLoadTask forecast = location.weather.forecast.reload(false);
		await(current);
		await(forecast);
		assertTrue(current.isSuccess() && forecast.isSuccess());
		// The files may appear after the tasks report finished, so the test polls for both instead
		// of checking once.
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cacheFile("2640729_current_stub.json").isFile() && cacheFile("2640729_forecast_stub.json").isFile();
			}
		});
		assertTrue(location.weather.current.weather.temperature.have());
		// 240 points is the count of the stub's forecast, and a point must cover the current GMT,
		// so the stub's forecast spans now.
		assertEquals(240, location.weather.forecast.forecastPoints.size());
		assertNotNull(location.weather.forecast.findForecastPointForGmt(Time.getCurrentGmt()));
		LocationInfo info = LocationInfoCollection.geti().get("gn:2640729");
		assertEquals("EGTK", info.getServerInfo().getStationInfo().getId());
		assertEquals("stub", info.getServerInfo().getCurrentProviderId());

		// the memory cache is gone, the files are read back; the server is not asked
		WeatherManager.geti().getCache().getData().clear();
		// With the server stopped, a successful load below can only have come from the cache file.
		server.stop();
		// a bare GeoNames id reads the entry stored under the normalized one
		WeatherRequest request = new WeatherRequest("2640729", "forecast", null);
		WeatherLoadTask fromFile = new WeatherLoadTask(request);
		fromFile.start();
		await(fromFile);
		assertTrue(fromFile.isSuccess());
		// The entity found for the bare id carries the location id of the original forecast
		// request, so both ids resolve to one entry.
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(request, false);
		assertTrue(entity.isUpdated());
		assertEquals(forecast.getRequest().getLocationId(), entity.getLocationId());

		// a forecast downloaded 4 days ago is purged, today's weather stays
		WeatherCacheEntity old = new WeatherCacheEntity("gn:292223", "forecast", "stub");
		// Only the download time is set; the entity goes straight to a file named like the real
		// entries, so the purge meets it on disk without any load.
		old.setSuccessfulDownloadTime(Time.getCurrentGmt() - 4 * Time.DAY);
		FileOutputStream out = new FileOutputStream(cacheFile("292223_forecast_stub.json"));
		out.write(old.toJson().toString().getBytes("UTF-8"));
		out.close();
		WeatherCachePurgeTask purge = new WeatherCachePurgeTask();
		purge.start();
		await(purge);
		// The backdated file must be gone while the fresh one stays, so the purge deletes by
		// download age, not every file.
		assertFalse(cacheFile("292223_forecast_stub.json").exists());
		assertTrue(cacheFile("2640729_forecast_stub.json").isFile());
		location.dispose();
	}

	@Test
	public void landscapeChangedWithTheServerInfoStillRenewsTheWeather() throws Exception {
		LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:2640729"), manager);
		infoTask.start();
		await(infoTask);
		Location location = new Location(manager, "test");
		location.setId("gn:2640729");
		final List<LocationWeatherDelta> deltas = new ArrayList<LocationWeatherDelta>();
		// The listener keeps every delta the location's weather emits during apply.
		location.weather.onChange.add(new EventListener<DataEvent>() {
			@Override
			public void onEvent(DataEvent e) {
				deltas.add((LocationWeatherDelta) e.data);
			}
		});
		LocationInfo info = LocationInfoCollection.geti().get("gn:2640729");
		info.setLandscape("com.yowindow.seaside");
		// requestDelta() returns the pending delta; setting server marks a server-info change
		// alongside the landscape change before apply.
		info.requestDelta().server = true;
		info.apply();
		boolean renewed = false;
		// The list is read right after apply with no waiting, so deltas must arrive synchronously;
		// any one delta with all set passes.
		for (LocationWeatherDelta delta : deltas) renewed |= delta.all;
		assertTrue(renewed);
		location.dispose();
	}

	@Test
	public void serverErrorEndsTheLoadAndIsRecorded() throws Exception {
		// The stub answers gn:1 with an error: the task ends with error id "http", the server's
		// message is kept on the cache entity, and the manager no longer counts the request as
		// loading.
		WeatherRequest request = manager.createWeatherRequest("gn:1", "current");
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.start();
		await(task);
		assertEquals("http", task.getError().getId());
		assertEquals("Location not found: gn:1", WeatherManager.geti().getCache().getEntity(request, false).getError().getMessage());
		assertFalse(WeatherManager.geti().isLoading("gn:1", "current", null));
	}
}
