/*
 * Exercises the host's background work under Robolectric with the stub server:
 * OngoingNotificationService, WorkManager jobs that are found by unique name and released through
 * the WorkManager TestDriver, and the appdata purge. Each test stores its starting state (home,
 * notification settings, files, cache entries) before HostTestSupport.load(), then looks for the
 * started service and the queued work. Results are read through WorkManager and the shadow
 * NotificationManager, and await polls until each expected effect shows.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import rs.lib.time.Time;
import rs.lib.unit.UnitSystemManager;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.AppPrefs;
import yo.host.model.prefs.NotificationSettings;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.notification.NotificationHelper;
import yo.server.StubServer;

/**
 * The host's other background work: the ongoing notification, the workers AppMaintenance queues
 * (weather cache purge, showcase version check and the new-landscapes check it leads to) and the
 * appdata purge.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
	private static final String BERGEN = "gn:3161732";

	private StubServer server;
	/**
	 * Robolectric's application, the context for system services, WorkManager and file
	 * directories.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HostTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		HostTestSupport.tearDown(server);
	}

	private Notification findNotification(int id) {
		// Returns null when no notification is posted under that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private WorkInfo findWork(String uniqueName) throws Exception {
		List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
		// Takes the last entry for the unique name, or null when none was ever enqueued.
		return infos.isEmpty() ? null : infos.get(infos.size() - 1);
	}

	@Test
	public void theOngoingNotificationShowsTheSelectedTemperatureUntilTurnedOff() throws Exception {
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		HostTestSupport.load();
		Intent started;
		// Skips started-service intents that name no component until one names a class.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started.getComponent() == null);
		assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
		// Loads the current weather into the cache, so the expected title can be derived from the
		// same data the service reads.
		final WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(BERGEN, "current", null));
		load.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return load.isFinished();
			}
		});
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(new WeatherRequest(BERGEN, "current", null), false);
		// Formats with the app's UnitSystemManager, so the expected string matches the
		// notification title character for character.
		final String temperature = UnitSystemManager.getInstance().format("temperature",
				(float) entity.getWeatherModel().getJson().getDouble("temperature"), true);

		// Starts the service with the intent the host sent, with start flags 0 and start id 1.
		ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class, started)
				.create().startCommand(0, 1);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Notification n = findNotification(OngoingNotificationService.NOTIFICATION_ID);
				return n != null && temperature.equals(n.extras.getString(Notification.EXTRA_TITLE));
			}
		});
		assertEquals("Bergen", findNotification(OngoingNotificationService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));

		// Turning the option off and applying the options must stop the service; destroying it
		// must remove the notification.
		NotificationSettings.setOngoingNotification(false);
		OptionsManager.geti().apply();
		assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(findNotification(OngoingNotificationService.NOTIFICATION_ID));
	}

	@Test
	public void theWeatherCachePurgeWorkerRemovesOnlyExpiredEntries() throws Exception {
		HostTestSupport.load();
		File dir = WeatherCache.getCacheDir(app);
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// Download times 2 days old (172,800,000 ms) and 1 hour old: the purge must remove only
		// the first, so the expiry age lies between the two.
		final File old = writeEntry(new File(dir, "1.json"), now - 2 * 24 * 3600 * 1000L);
		File fresh = writeEntry(new File(dir, "2.json"), now - 3600 * 1000L);

		WorkInfo work = findWork("weather_cache");
		// Marks the periodic period as elapsed, which lets the purge worker run now.
		WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !old.exists();
			}
		});
		assertTrue(fresh.exists());
	}

	@Test
	public void theRainCheckWorkerLeavesNoFinishListenerBehind() throws Exception {
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		// With the umbrella reminder on and a home set, loading queues the weather_alerts_1 work.
		NotificationSettings.setUmbrellaReminder(true);
		HostController host = HostTestSupport.load();
		final WorkInfo check = findWork("weather_alerts_1");
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(check.getId());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return WorkManager.getInstance(app).getWorkInfoById(check.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
			}
		});
		// After the worker has succeeded, no listener may remain on the controller's finish
		// signal.
		assertFalse(host.getRainNotificationController().onRainCheckFinished.hasListeners());
	}

	private static File writeEntry(File file, long downloadTime) throws Exception {
		JSONObject json = new JSONObject();
		// The file name without .json becomes the location id, so "1.json" is written with
		// locationId "1".
		json.put("locationId", file.getName().replace(".json", ""));
		json.put("requestId", "current");
		json.put("successfulDownloadTime", downloadTime);
		FileWriter writer = new FileWriter(file);
		writer.write(json.toString());
		writer.close();
		return file;
	}

	/**
	 * Runs the periodic showcase check, past the time it keeps for the next new-landscapes check, and that check
	 * when it queues one; true when that one ran.
	 */
	private boolean runShowcaseCheck() throws Exception {
		// As the existing comment says, a stored time of 1 is already past, so this check may
		// queue a new-landscapes check.
		AppPrefs.putLong("new_landscapes_check_gmt", 1);
		final WorkInfo showcase = findWork("showcase");
		WorkInfo check = findWork("show_whats_new");
		// Remembers the last check's id so a newly queued one can be told apart.
		final UUID lastCheck = check == null ? null : check.getId();
		TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
		// Clears both the constraints and the period delay so the periodic showcase work runs
		// right away.
		driver.setAllConstraintsMet(showcase.getId());
		driver.setPeriodDelayMet(showcase.getId());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				WorkInfo check = findWork("show_whats_new");
				// Done once the periodic work is back in ENQUEUED after its run and any check it
				// queued has succeeded.
				return findWork("showcase").getState() == WorkInfo.State.ENQUEUED
						&& (check == null || check.getState() == WorkInfo.State.SUCCEEDED);
			}
		});
		check = findWork("show_whats_new");
		// True only if a show_whats_new work exists and differs from the one seen before the run.
		return check != null && !check.getId().equals(lastCheck);
	}

	@Test
	public void aNewerShowcaseIsToldOfOnce() throws Exception {
		// a first install: the first load brings nothing new
		HostController host = HostTestSupport.load();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// On a first install a check is queued but finds nothing new to announce.
		assertTrue(runShowcaseCheck());
		assertNull(findNotification(NotificationHelper.NOTIFICATION_ID_NEW_LANDSCAPES));

		// the cache rolled back to version 2: the server's version 3 adds two groups
		LandscapeShowcaseRepository repository = YoRepository.geti().getShowcaseRepository();
		ShowcaseWithGroups showcase = repository.getShowcase();
		// Sets the cache back to version 2 and drops the groups at indexes 2 and 3, the two the
		// server's version adds.
		showcase.showcase.id = 2;
		showcase.groups.subList(2, 4).clear();
		repository.save(showcase);
		assertTrue(runShowcaseCheck());
		assertEquals("New landscapes added", findNotification(NotificationHelper.NOTIFICATION_ID_NEW_LANDSCAPES).extras.getString(Notification.EXTRA_TITLE));

		// told once: until the user has seen them (the guide marks them), no check runs
		notifications.cancelAll();
		// While the new groups are unannounced to the user, no further check is queued; marking
		// them notified lets the next run queue one again.
		assertFalse(runShowcaseCheck());
		assertNull(findNotification(NotificationHelper.NOTIFICATION_ID_NEW_LANDSCAPES));
		host.getModel().getLocationManager().markAllLandscapesNotified(null);
		assertTrue(runShowcaseCheck());
	}

	@Test
	public void theAppdataPurgeRemovesTheLandscapesNoLocationUsesOnceADay() throws Exception {
		// texture files last used 31 and 29 days ago: the first is past the age they are kept
		final File expired = new File(app.getFilesDir(), "appdata/texture/old.png");
		File kept = new File(app.getFilesDir(), "appdata/texture/new.png");
		expired.getParentFile().mkdirs();
		expired.createNewFile();
		kept.createNewFile();
		// The usage offsets stand for the 31-day and 29-day ages that the comment above names.
		YoRepository.geti().getAppDataRepository().markFileUsage("texture/old.png", -Time.DAY);
		YoRepository.geti().getAppDataRepository().markFileUsage("texture/new.png", Time.DAY);
		// Home uses landscape 311, so its folder is in use, while folder 302 is used by no
		// location.
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", LandscapeServer.resolvePhotoLandscapeUrl("311"));
		File dir = LandscapeServer.resolveFile("landscape");
		File used = new File(dir, "311");
		final File unused = new File(dir, "302");
		// A plain file among the landscape folders must survive the purge.
		File other = new File(dir, "readme.txt");
		used.mkdirs();
		unused.mkdirs();
		new File(unused, "thumb.jpg").createNewFile();
		other.createNewFile();
		HostTestSupport.load();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !unused.exists() && !expired.exists();
			}
		});
		assertTrue(used.exists());
		assertTrue(other.exists());
		assertTrue(kept.exists());
		// Of the usage records, only the kept texture must remain in the database.
		assertEquals("texture/new.png", OptionsDatabase.geti().appdataDao().getAll().get(0).filePath);
		assertEquals(1, OptionsDatabase.geti().appdataDao().getAll().size());

		// Recreates the unused folder and purges again straight away: the folder stays, because
		// the purge has already run today.
		unused.mkdirs();
		new AppdataPurger().purge();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unused.exists());
	}
}
