/*
 * Runs the app's start under Robolectric as a process would. setUp starts the replacement server
 * and resets per-process state through HostTestSupport. Each test seeds saved options, then loads
 * the HostController through runWhenLoaded and waits for the callback. The three tests cover
 * different parts of the start: what loading restores and schedules, how the Application passes
 * configuration changes to the Localizer, and how option saving, the delayed cache clean and the
 * edition flags behave. tearDown stops the server and removes listeners so the next test starts
 * from nothing.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;


import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rs.lib.bitmap.BitmapManager;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.locale.Localizer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.unit.UnitSystemManager;
import yo.host.model.HostConfig;
import yo.host.model.HostModel;
import yo.host.model.location.LocationStore;
import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.EntityTypeConverter;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherCache;
import yo.server.StubServer;

/**
 * The app as Android starts it: the Application named by the manifest creates the host, and the
 * first runWhenLoaded loads it. Each test is a new process: the singletons made once per process
 * (BitmapManager, Picasso's) are forgotten first.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
	/**
	 * Used both as the saved entity's key and as the server id inside its location info, so the
	 * lookup by this id after loading finds the name written here.
	 */
	private static final String BERGEN = "gn:3161732";

	/**
	 * Returned by HostTestSupport.setUp and kept so that tearDown can stop it.
	 */
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must run before any test touches HostController, so each load starts from reset
		// singletons and a fresh test WorkManager.
		server = HostTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		// Also removes the OptionsManager listeners, such as the save recorder in the third test,
		// which would otherwise outlive the test.
		HostTestSupport.tearDown(server);
	}

	/**
	 * Returns once the queued Runnable has run. The callback records true only if the model exists
	 * and loading is finished at that moment, so the flag proves runWhenLoaded waited for a
	 * complete load. The one-element array belongs to the caller so the anonymous class can write
	 * into it.
	 */
	private HostController load(final boolean[] ranAfterLoading) throws Exception {
		final HostController host = HostController.getInstance();
		host.runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				ranAfterLoading[0] = host.getModel() != null && host.isLoadingFinished();
			}
		});
		// Checked right after queuing: on a first load the callback must not run synchronously, or
		// the flag would already be set here.
		assertFalse(ranAfterLoading[0]);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ranAfterLoading[0];
			}
		});
		return host;
	}

	@Test
	public void startLoadsTheSavedLocationsAndSchedulesHomeWeather() throws Exception {
		// The host is created by this Application, so the test relies on the manifest naming the
		// app's own class.
		assertTrue(app instanceof YoWindowApplication);
		// what an earlier run left: Bergen saved, chosen as home and selected, the client id
		LocationEntity bergen = new LocationEntity();
		bergen.locationId = BERGEN;
		// Parsed by the same converter the database uses, so the entity holds what the app itself
		// would have stored.
		bergen.locationInfo = EntityTypeConverter.locationInfoFromString("{\"server\": {\"id\": \"" + BERGEN
				+ "\", \"name\": \"Bergen\", \"latitude\": \"60.39\", \"longitude\": \"5.32\", \"e_time_zone\": \"+01:00\"}}");
		OptionsDatabase.geti().locationDao().insertAll(bergen);
		// Closed so the host's load opens the database itself and reads the inserted row.
		OptionsDatabase.geti().close();
		LocationStore.setFixedHomeId(BERGEN);
		LocationStore.setSelectedId(BERGEN);
		// Must reach the server's request params as "cid" once loading is done.
		GeneralOptions.setClientId("c1");

		HostController host = load(new boolean[1]);

		// The name can only come from the seeded JSON, which proves the saved location info was
		// read into the collection.
		assertEquals("Bergen", LocationInfoCollection.geti().get(BERGEN).getName());
		// the location the user selected stays selected
		assertEquals(BERGEN, host.getModel().getLocationManager().getSelectedId());
		assertEquals("c1", YoServer.geti().getParams().get("cid"));
		// not a first launch: the install version stays unwritten
		assertFalse(OptionsManager.getPreferences().contains("install_version_code"));
		// the ongoing notification is on by default: a job keeps home's current weather for it
		List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
		assertEquals(1, jobs.size());
		// The job carries the home alias rather than Bergen's id.
		assertEquals(Location.ID_HOME, jobs.get(0).getExtras().getString("locationId"));
		assertEquals("current", jobs.get(0).getExtras().getString("requestId"));
		List<String> started = new ArrayList<>();
		// Drains every service start Robolectric recorded; intents without a component name no
		// class and are skipped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent() != null) started.add(intent.getComponent().getClassName());
		}
		assertTrue(started.contains(OngoingNotificationService.class.getName()));

		// later callers run at once
		final boolean[] ran = new boolean[1];
		host.runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				ran[0] = true;
			}
		});
		// Asserted straight after the call, with no await: once loading is done, the callback runs
		// synchronously.
		assertTrue(ran[0]);
	}

	@Test
	public void aLanguageChangeReachesTheHost() {
		// Records every locale change event; the test removes this listener itself at the end,
		// because tearDown does not clear LocaleManager.onChange.
		final List<Object> changes = new ArrayList<>();
		LocaleManager.onChange.add(new EventListener<Object>() {
			@Override
			public void onEvent(Object e) {
				changes.add(e);
			}
		});
		// A copy of the current configuration, so only the locale differs.
		Configuration configuration = new Configuration(app.getResources().getConfiguration());
		configuration.locale = new Locale("ru", "RU");
		// Delivered straight to the Application, as the system would deliver a configuration
		// change.
		app.onConfigurationChanged(configuration);
		assertEquals("Ожидается дождь", Localizer.localize("Rain expected"));
		// Exactly one event after the switch to Russian; the later switch to German is not
		// counted.
		assertEquals(1, changes.size());

		// a language the app has no texts for falls back to English
		configuration.locale = Locale.GERMANY;
		app.onConfigurationChanged(configuration);
		assertEquals("Rain expected", Localizer.localize("Rain expected"));
		LocaleManager.onChange.removeAll();
	}

	@Test
	public void optionsAreSavedTheCacheIsCleanedOnceTheySettleAndNothingIsPaid() throws Exception {
		// Nothing is saved beforehand here, so this load is a first launch.
		HostController host = load(new boolean[1]);
		// a first launch selects home
		assertEquals(Location.ID_HOME, host.getModel().getLocationManager().getSelectedId());

		// Not valid weather data, so the cache clean must delete it.
		File broken = new File(WeatherCache.getCacheDir(app), "broken.json");
		// The cache directory may not exist yet in a fresh process.
		broken.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(broken);
		writer.write("not weather");
		writer.close();
		// Records each task OptionsManager launches; the first one is the save that apply below
		// starts.
		final List<Task> saves = new ArrayList<>();
		OptionsManager.geti().onTaskLaunch.add(new EventListener<TaskEvent>() {
			@Override
			public void onEvent(TaskEvent e) {
				saves.add(e.getTask());
			}
		});
		UnitSystemManager.getInstance().setCurrentSystem("metric");
		// The unit system change is followed by invalidate and apply, which launch the save that
		// the listener records.
		OptionsManager.geti().invalidate();
		OptionsManager.geti().apply();
		// the save runs; the clean waits for 20 quiet seconds after it
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits only on the first launched task; if apply launched none, get(0) would
				// throw inside the await.
				return saves.get(0).isFinished();
			}
		});
		// 19 seconds of main-looper time after the save is still within the 20 quiet seconds, so
		// the broken file must still exist.
		shadowOf(Looper.getMainLooper()).idleFor(19, TimeUnit.SECONDS);
		assertTrue(broken.exists());
		// Two more seconds, 21 in all, passes the 20-second mark; the deletion is then awaited
		// rather than asserted at once.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		final File file = broken;
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !file.exists();
			}
		});
		// a restart reads the unit system back
		UnitSystemManager.getInstance().setCurrentSystem("us");
		// load must replace "us" with the saved "metric", which proves the save wrote the unit
		// system.
		OptionsManager.geti().load();
		assertEquals("metric", UnitSystemManager.getInstance().getCurrentSystem().getId());

		// The flags of this build: unlimited edition, release, store channel, no ads and no
		// subscription, so the host state starts locked.
		assertSame(HostModel.Edition.UNLIMITED, HostModel.edition);
		assertTrue(HostConfig.isRelease);
		assertSame(HostModel.Channel.PLAY_STORE, HostConfig.channel);
		assertFalse(HostModel.isAdEnabled());
		assertFalse(host.getModel().getLicenseManager().isSubscribed());
		assertFalse(host.getModel().getHostState().isUnlocked());
		// The host state must follow the billing change at once, without a reload.
		host.getBillingManager().setPaidForTest(true);
		assertTrue(host.getModel().getHostState().isUnlocked());
	}
}
