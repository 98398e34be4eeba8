package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import yo.app.R;
import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.NotificationSettings;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.notification.rain.CancelRainNotificationReceiver;
import yo.server.StubServer;

/**
 * The morning rain warning as the host runs it: the controller queues the check, WorkManager runs
 * RainCheckWorker. The app's clock (rs.lib.time) is Robolectric's, set to 05:30 GMT of the
 * replacement server's day 0 (06:30 in Bergen, dry until its rain at 08:00), and the server is
 * asked for that same time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rs.lib.time")
public class RainNotificationTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	private StubServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HostTestSupport.setUp();
		// 330 minutes is 5 h 30 min, so the app's clock reads 05:30 GMT, the same as the server's
		// now below.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(330));
		YoServer.geti().getParams().put("now", "1970-01-01T05:30:00Z");
		NotificationSettings.setUmbrellaReminder(true);
	}

	@After
	public void tearDown() throws Exception {
		// The server's parameters are shared, so the next test starts without a fixed time.
		YoServer.geti().getParams().remove("now");
		HostTestSupport.tearDown(server);
	}

	private WorkInfo findCheck() throws Exception {
		// This returns null when no check is queued.
		List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather_alerts_1").get();
		return infos.isEmpty() ? null : infos.get(0);
	}

	/** Runs the queued check now (its delay met); the worker completes. */
	private void runCheck() throws Exception {
		final WorkInfo check = findCheck();
		// This throws if no check is queued.
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(check.getId());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return WorkManager.getInstance(app).getWorkInfoById(check.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
			}
		});
	}

	private Notification findWarning() {
		// The warning's notification id. The result is null while no warning is shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32);
	}

	private String text(Notification notification, int id) {
		// The remote views are inflated to read the texts they would show.
		View view = notification.contentView.apply(app, null);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void rainThisMorningIsWarnedOfUntilTheWarningIsTurnedOff() throws Exception {
		HostTestSupport.saveHome("gn:3161732", "Bergen", "+01:00", null);
		HostTestSupport.load();
		// the check is aimed at 09:00 in Bergen (GMT+1) of the next day, not 9 hours from now
		long delay = findCheck().getInitialDelayMillis();
		// 05:30 GMT is 06:30 in Bergen, and the next 09:00 there is 08:00 GMT on day 1. The delay
		// is 26 h 30 min: 05:30 + 26:30 = 32:00 GMT, plus 1 h is 33:00, and 33 mod 24 is 9.
		assertEquals(9 * HOUR, Math.floorMod(System.currentTimeMillis() + delay + HOUR, 24 * HOUR), 60000);

		runCheck();
		Notification warning = findWarning();
		assertNotNull(warning);
		assertEquals("Rain expected", text(warning, R.id.top));
		// the rain's time: it comes later this morning
		assertEquals("In the morning. Chance 80%. Bergen", text(warning, R.id.bottom));

		NotificationSettings.setUmbrellaReminder(false);
		OptionsManager.geti().apply();
		// The cancel runs on the main looper, so it must be idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(findWarning());
	}

	@Test
	public void aCheckInTheAfternoonIsRefusedAndItsWorkerCompletes() throws Exception {
		HostTestSupport.saveHome("gn:3161732", "Bergen", "+01:00", null);
		HostTestSupport.load();
		// 14:00 in Bergen: silence hours
		ShadowSystemClock.advanceBy(Duration.ofMinutes(450));
		runCheck();
		assertNull(findWarning());
	}

	@Test
	public void aDryDayShowsNoWarning() throws Exception {
		HostTestSupport.saveHome("gn:359792", "Aswan", "+02:00", null);
		HostTestSupport.load();
		runCheck();
		assertNull(findWarning());
	}

	@Test
	public void aForecastArrivingAfterTheCurrentWeatherKeepsTheWarningUntilItTurnsDry() throws Exception {
		HostTestSupport.saveHome("gn:3161732", "Bergen", "+01:00", null);
		HostTestSupport.load();
		shadowOf(Looper.getMainLooper()).idle();
		// Only intents sent from here on are replayed to the cancel receiver below.
		shadowOf((Application) app).clearBroadcastIntents();
		// the current weather (dry at 06:30) arrives, the forecast (rain at 08:00) only later
		server.forecastHold = new CountDownLatch(1);
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(findCheck().getId());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The current weather is cached while the forecast is still held.
				return WeatherManager.geti().getCache().getEntity(new WeatherRequest("gn:3161732", "current", null), false) != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		server.forecastHold.countDown();
		runCheck();
		assertNotNull(findWarning());
		// a cancel sent during the check may be delivered after the warning is shown
		for (Intent sent : shadowOf((Application) app).getBroadcastIntents()) {
			// Every broadcast sent since clearing is delivered again, after the warning is up, and
			// the warning must survive them.
			new CancelRainNotificationReceiver().onReceive(app, sent);
		}
		assertNotNull(findWarning());

		// the forecast is downloaded again and no rain is left today: the warning goes
		YoServer.geti().getParams().put("now", "1970-01-02T05:30:00Z");
		Location bergen = new Location(HostController.getInstance().getModel().getLocationManager(), "test");
		bergen.setId("gn:3161732");
		final WeatherLoadTask reload = bergen.weather.forecast.reload(true);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reload.isFinished();
			}
		});
		// The warning is removed on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(findWarning());
	}
}
