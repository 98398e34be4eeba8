/*
 * Runs each job service as the system would. setUp saves Bergen as home, turns the umbrella
 * reminder on and loads the host; the host's JobRunner then schedules the jobs. Each test finds a
 * pending job, starts its service with that job's extras through run, and waits for jobFinished.
 * It then checks the weather cache, the location info collection or the set of pending jobs.
 * moveDevice feeds positions to the passive provider to drive the scheduling of geo-location jobs.
 */
package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobService;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.NotificationSettings;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.server.StubServer;

/**
 * The job services as the system runs them: the jobs JobRunner schedules, started with their
 * extras, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class JobServicesTest {
	/**
	 * Home after setUp; the first test reads its cached weather.
	 */
	private static final String BERGEN = "gn:3161732";
	/**
	 * Downloaded by id in one test and named in a weather job without requestId in another.
	 */
	private static final String OXFORD = "gn:2640729";
	/**
	 * Expected as the resolved home after the device moves to 24.09, 32.9.
	 */
	private static final String ASWAN = "gn:359792";

	private StubServer server;
	/**
	 * Loaded in setUp; gives the tests the JobRunner, its scheduler and the model.
	 */
	private HostController host;

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		// A null landscape leaves the landscape key out of the saved info.
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		// the morning rain warning reads home's forecast
		NotificationSettings.setUmbrellaReminder(true);
		// Must come after the saved home and the reminder, because loading is what schedules the
		// jobs from them.
		host = HostTestSupport.load();
	}

	@After
	public void tearDown() throws Exception {
		HostTestSupport.tearDown(server);
	}

	/** Runs the job in its service until it calls jobFinished; true when it asks to be rescheduled. */
	private static <T extends JobService> boolean run(Class<T> type, int jobId, PersistableBundle extras) throws Exception {
		// Built and created like a service the system started; onStartJob is then called directly,
		// with no binding.
		final T service = Robolectric.buildService(type).create().get();
		// true means the work goes on asynchronously and ends with jobFinished, which the shadow
		// records.
		assertTrue(service.onStartJob(HostTestSupport.parameters(jobId, extras)));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(service).getIsJobFinished();
			}
		});
		// The reschedule flag given to jobFinished; false means the job ended without asking to be
		// retried.
		return shadowOf(service).getIsRescheduleNeeded();
	}

	private static WeatherCacheEntity cached(String locationId, String requestId) {
		// Looks up a cache entry by location id and request kind; the tests read whether it holds
		// a model or was updated.
		return WeatherManager.geti().getCache().getEntity(new WeatherRequest(locationId, requestId, null), false);
	}

	@Test
	public void theScheduledWeatherJobsDownloadHomesWeather() throws Exception {
		// the ongoing notification (on by default) shows home's current weather
		JobInfo current = HostTestSupport.findJob(JobRunner.JOB_CURRENT_WEATHER);
		// This job exists only because setUp turned the umbrella reminder on.
		JobInfo forecast = HostTestSupport.findJob(JobRunner.JOB_FORECAST_WEATHER);
		assertEquals("current", current.getExtras().getString("requestId"));
		assertTrue(forecast.isPeriodic());

		assertFalse(run(WeatherJobService.class, current.getId(), current.getExtras()));
		assertFalse(run(WeatherJobService.class, forecast.getId(), forecast.getExtras()));
		// Both entries are found under Bergen's id, although the job extras name the home alias,
		// so the alias was resolved.
		assertNotNull(cached(BERGEN, "current").getWeatherModel());
		assertTrue(cached(BERGEN, "forecast").isUpdated());

		// the rain warning turned off: its forecast job goes
		NotificationSettings.setUmbrellaReminder(false);
		// The job list changes on apply, after the setting has changed.
		OptionsManager.geti().apply();
		assertEquals(null, HostTestSupport.findJob(JobRunner.JOB_FORECAST_WEATHER));
	}

	@Test
	public void aWeatherJobWithoutRequestIdIsDroppedAndTheJobsAreScheduledAfresh() throws Exception {
		// Everything is cancelled first, so a current-weather job found afterwards can only have
		// been scheduled while the dropped job ran.
		host.getJobRunner().getScheduler().cancelAll();
		PersistableBundle extras = new PersistableBundle();
		extras.putString("locationId", OXFORD);
		// The extras name a location but no requestId; the service still ends without asking for a
		// reschedule.
		assertFalse(run(WeatherJobService.class, 9, extras));
		assertNotNull(HostTestSupport.findJob(JobRunner.JOB_CURRENT_WEATHER));
	}

	@Test
	public void locationInfoJobsDownloadByIdAndByCoordinatesThenHomesWeather() throws Exception {
		// The new job's id is not known here, so it is found by its resolvedId extra.
		host.getJobRunner().downloadLocationInfo(OXFORD, "test");
		JobInfo job = null;
		for (JobInfo pending : host.getJobRunner().getScheduler().getAllPendingJobs()) {
			if (OXFORD.equals(pending.getExtras().getString("resolvedId"))) job = pending;
		}
		// If no pending job carried Oxford's id, job is still null and job.getId() throws.
		assertFalse(run(DownloadLocationInfoJobService.class, job.getId(), job.getExtras()));
		assertEquals("Oxford", LocationInfoCollection.geti().get(OXFORD).getName());

		// the device moves to Aswan: with geo-location on, home follows it, and so does its weather
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = host.getModel().getLocationManager();
		manager.setGeoLocationEnabled(true);
		moveDevice(24.09, 32.9);
		// Scheduled by the position change alone; running it resolves home.
		job = HostTestSupport.findJob(JobRunner.JOB_GEO_LOCATION_INFO);
		assertFalse(run(DownloadGeoLocationInfoJobService.class, job.getId(), job.getExtras()));
		assertEquals(ASWAN, manager.resolveHomeId());
		// Both entries are updated under Aswan's id after only the geo-location job ran, so that
		// job led on to the weather downloads.
		assertTrue(cached(ASWAN, "current").isUpdated());
		assertTrue(cached(ASWAN, "forecast").isUpdated());

		// geo-location off: a new position schedules nothing
		manager.setGeoLocationEnabled(false);
		// The earlier geo-location job is cancelled, so one found afterwards could only come from
		// the new position.
		host.getJobRunner().getScheduler().cancel(JobRunner.JOB_GEO_LOCATION_INFO);
		// Bergen's coordinates, as saved in the first test of HostStartTest.
		moveDevice(60.39, 5.32);
		assertNull(HostTestSupport.findJob(JobRunner.JOB_GEO_LOCATION_INFO));
	}

	/** A new position of the device, as the system gives it to the passive provider's listeners. */
	private static void moveDevice(double latitude, double longitude) {
		android.location.Location position = new android.location.Location(android.location.LocationManager.PASSIVE_PROVIDER);
		position.setLatitude(latitude);
		position.setLongitude(longitude);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(position);
		// The listeners post their work to the main looper, and idle runs it before the caller
		// checks the jobs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
