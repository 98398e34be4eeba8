/*
 * Drives the settings screens under Robolectric as a user reaches them from the main screen, with
 * the stub server that HostTestSupport starts. Each test clicks an entry. open() then checks that
 * the intent the caller started names the expected screen and resolves in the manifest, and builds
 * that screen from the same intent. finishInto() hands a finished screen's result code back to its
 * caller, so codes pass upward from screen to screen. Every screen built by open() is kept in
 * screens and destroyed newest first, before the main screen. setUp and tearDown reset the
 * process-wide state the tests change: unit systems, edition and default weather provider.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rs.lib.Debug;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystemManager;
import yo.activity.MainActivity;
import yo.app.R;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.HostModel;
import yo.host.model.location.LocationStore;
import yo.host.model.options.EventSchedule;
import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;
import yo.host.model.options.SoundSettings;
import yo.host.model.prefs.AppPrefs;
import yo.host.model.prefs.DebugFlags;
import yo.host.model.prefs.NotificationSettings;
import yo.host.service.OngoingNotificationService;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.server.StubServer;
import yo.wallpaper.WallpaperSettingsActivityForApp;

/**
 * The settings as the main screen opens them, with the host and the replacement server: each
 * screen is started from the intent its caller started, and its result is handed back to the
 * caller as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The Robolectric application: open() resolves intents against its package manager, and the
	 * tests read stopped services and WorkManager work through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Returned by HostTestSupport.setUp and handed back to HostTestSupport.tearDown.
	 */
	private StubServer server;
	/**
	 * The main screen every test starts from; settings results are finally delivered into it.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Each screen built by open(), in opening order, so tearDown can destroy the newest first.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		// These flags and the stored home, selected location and unit system are written before
		// the main activity is built, so it starts up with them already in place.
		GeneralOptions.setTimeSwipeTutorialDone(true);
		EventSchedule.setNextTime(EventSchedule.SALE, -1);
		GeneralOptions.setInt("landscape_collection_guide_shown", 1);
		// what an earlier run left: Oxford as home, the US units
		LocationStore.setFixedHomeId("gn:2640729");
		LocationStore.setSelectedId(Location.ID_HOME);
		// The system id is written straight into the options preferences; forgetUnitSystems then
		// drops the manager built earlier in the process, so the next one starts from this stored
		// value.
		OptionsManager.getPreferences().edit().putString("unit_system", "us").apply();
		forgetUnitSystems();
		// setup() creates, starts and resumes the activity. The await pumps the looper and the IO
		// thread until the fragment exists and the temperature text is filled in, so each test
		// starts from a shown value; the units test reads its °F suffix.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.get().getFragment() != null && !text(R.id.temperature).isEmpty();
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Screens go newest first, then the main screen. Edition and default provider are put back
		// because they sit in static or singleton state that outlives the test.
		for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
		main.pause().stop().destroy();
		HostModel.edition = HostModel.Edition.UNLIMITED;
		WeatherManager.geti().setDefaultProviderId(null);
		forgetUnitSystems();
		HostTestSupport.tearDown(server);
	}

	/** A new process: the unit systems are made afresh. */
	private static void forgetUnitSystems() throws Exception {
		// Clears the private static instance field by reflection, so the manager is built afresh
		// on its next use, as in a new process.
		Field instance = UnitSystemManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private String text(int id) {
		// The cast fails if the id names a view that is not a TextView.
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the work posted to the paused main looper, such as the updates that reach the main
		// screen after a settings screen pauses.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen that the activity started last, from the intent it started. */
	private <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		// peek leaves the intent in the caller's started queue, so finishInto can later take it as
		// the request its result answers.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		// A click that started nothing leaves intent null, and the test fails here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// declared in the manifest
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		// Built from the started intent, the screen sees the extras its caller put in, e.g. the
		// dream screen's inApp flag.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	/** The settings, opened with the main screen's settings button. */
	private ActivityController<SettingsActivity> openSettings() {
		main.get().findViewById(R.id.settings_button).performClick();
		return open(main.get(), SettingsActivity.class);
	}

	/** Clicks the entry of the screen and starts the screen it opens. */
	private <T extends Activity> ActivityController<T> open(Activity from, String key, Class<T> type) {
		find(from, key).performClick();
		return open(from, type);
	}

	@SuppressWarnings("unchecked")
	private static <P extends Preference> P find(Activity screen, String key) {
		// The screen must be a BaseActivity whose fragment is a PreferenceFragmentCompat. The
		// unchecked cast lets callers assign straight to TwoStatePreference, ListPreference or
		// SoundPreference, and a wrong type fails only at that assignment.
		return (P) ((PreferenceFragmentCompat) ((BaseActivity<?>) screen).getFragment()).findPreference(key);
	}

	/** The screen finished with a result, which goes back to the caller. */
	private static void finishInto(Activity caller, Activity screen) {
		// The screen must have called finish(). Its result code, with no data, goes to the caller
		// together with the request intent taken from the caller's queue, the one open() only
		// peeked at.
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivity(), shadowOf(screen).getResultCode(), null);
	}

	@Test
	public void settingsShowThePurchaseInTheFreeEditionAndSaveTheirSwitches() throws Exception {
		HostModel.edition = HostModel.Edition.FREE;
		ActivityController<SettingsActivity> settings = openSettings();
		// Free edition: the purchase entry shows while subscriptions and debug stay hidden, and
		// the units summary reflects the "us" system stored in setUp.
		assertTrue(find(settings.get(), "get_full_version").isVisible());
		assertFalse(find(settings.get(), "subscriptions").isVisible());
		assertFalse(find(settings.get(), "debug").isVisible());
		assertEquals("Imperial (USA)", find(settings.get(), "units").getSummary());

		TwoStatePreference parallax = find(settings.get(), "parallax_effect");
		assertTrue(parallax.isChecked());
		// The click toggles parallax off as a tap would, and setChecked turns full screen on; both
		// values are read from AppPrefs only after pause.
		parallax.performClick();
		((TwoStatePreference) find(settings.get(), "full_screen")).setChecked(true);
		SoundPreference sound = find(settings.get(), "sound");
		assertEquals(50, sound.getVolume());
		sound.setVolume(30);
		settings.pause();
		assertFalse(AppPrefs.isParallaxEnabled());
		assertTrue(AppPrefs.isFullScreen());
		// The preference's volume 30 is stored as 0.3, on a 0 to 1 scale against the preference's
		// 0 to 100; the starting 50 matches 0.5.
		assertEquals(0.3f, SoundSettings.getVolume(), 0.001f);
		// recreate rebuilds the activity and its fragment, so the states read after it come from
		// storage and not from the old preference objects.
		settings.resume().recreate();
		assertFalse(((TwoStatePreference) find(settings.get(), "parallax_effect")).isChecked());
		assertTrue(((TwoStatePreference) find(settings.get(), "full_screen")).isChecked());
		assertEquals(30, ((SoundPreference) find(settings.get(), "sound")).getVolume());

		find(settings.get(), "get_full_version").performClick();
		// The purchase entry finishes settings with RESULT_FIRST_USER. Once main receives that
		// code, the billing answer from the stub is logged as unpaid and the host stays locked.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings.get()).getResultCode());
		finishInto(main.get(), settings.get());
		assertTrue(Debug.getLog().contains("billing answers unpaid"));
		assertFalse(HostController.getInstance().getModel().getHostState().isUnlocked());
	}

	@Test
	public void unitsChosenShowOnTheMainScreenAndSurviveARestart() throws Exception {
		assertTrue(text(R.id.temperature).endsWith("\u00B0F"));
		ActivityController<UnitsSettingsActivity> units = open(openSettings().get(), "units", UnitsSettingsActivity.class);
		find(units.get(), "unit_system").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the unit-system dialog is the system whose wind speed is kph; the main screen
		// then shows °C and km/h.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("kph", ((ListPreference) find(units.get(), "wind_speed")).getValue());
		units.pause();
		// The main screen's texts are checked only after pause and an idle of the looper, when the
		// change has reached them.
		idle();
		assertTrue(text(R.id.temperature), text(R.id.temperature).endsWith("\u00B0C"));
		assertTrue(text(R.id.wind), text(R.id.wind).endsWith(" km/h"));

		// one unit edited: the system becomes "custom", the other units stay metric
		units.resume();
		// callChangeListener runs the preference's listener as a user's choice would; true means
		// the value was accepted. Editing one unit turns the summary to "Custom".
		assertTrue(find(units.get(), "wind_speed").callChangeListener("mps"));
		assertEquals("Custom", find(units.get(), "unit_system").getSummary());
		units.pause();
		idle();
		assertTrue(text(R.id.wind), text(R.id.wind).endsWith(" m/s"));

		// A simulated restart: the manager is dropped and the options reloaded, and the stored
		// custom system keeps mps for wind while pressure and temperature stay hpa and c.
		forgetUnitSystems();
		OptionsManager.geti().load();
		UnitSystem system = UnitSystemManager.getInstance().getCurrentSystem();
		assertEquals("custom", system.getId());
		assertEquals("mps", system.getUnit("wind_speed"));
		assertEquals("hpa", system.getUnit("pressure"));
		assertEquals("c", system.getUnit("temperature"));
	}

	@Test
	public void notificationSwitchesReachTheOngoingNotificationAndTheRainCheck() throws Exception {
		final HostController host = HostController.getInstance();
		assertTrue(host.isOngoingNotificationShown());
		ActivityController<NotificationSettingsActivity> notifications = open(openSettings().get(), "notification",
				NotificationSettingsActivity.class);
		// Turning "show" off hides the ongoing notification, stops OngoingNotificationService and
		// disables the forecast entry; a second click shows the notification again.
		find(notifications.get(), "show").performClick();
		assertFalse(host.isOngoingNotificationShown());
		assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(find(notifications.get(), "show_forecast").isEnabled());
		find(notifications.get(), "show").performClick();
		assertTrue(host.isOngoingNotificationShown());

		// The umbrella switch enqueues the unique work behind rainCheck(), and turning it off
		// cancels that work; each state is read after idling the looper.
		find(notifications.get(), "umbrella").performClick();
		assertTrue(NotificationSettings.isUmbrellaReminder());
		idle();
		assertEquals(WorkInfo.State.ENQUEUED, rainCheck().getState());
		find(notifications.get(), "umbrella").performClick();
		idle();
		assertFalse(NotificationSettings.isUmbrellaReminder());
		assertEquals(WorkInfo.State.CANCELLED, rainCheck().getState());

		// The stored theme value is "dark" while the summary shows its label "Night".
		assertTrue(find(notifications.get(), "theme").callChangeListener("dark"));
		assertEquals("dark", NotificationSettings.getTheme());
		assertEquals("Night", find(notifications.get(), "theme").getSummary());
	}

	private WorkInfo rainCheck() throws Exception {
		// get() blocks on the future; with no work under that name, get(0) throws and the test
		// fails.
		return WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather_alerts_1").get().get(0);
	}

	@Test
	public void advancedSwitchesAreSavedAndSendReportOpensTheSendChooser() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		ActivityController<AdvancedActivity> advanced = open(settings.get(), "advanced", AdvancedActivity.class);
		// fun and tomorrow_visible start on, so one click each turns them off; exit_confirmation
		// is set directly, and all three are read after pause.
		find(advanced.get(), "fun").performClick();
		find(advanced.get(), "tomorrow_visible").performClick();
		((TwoStatePreference) find(advanced.get(), "exit_confirmation")).setChecked(true);
		advanced.pause();
		assertFalse(AppPrefs.isFunEnabled());
		assertFalse(DebugFlags.isTomorrowVisible());
		assertTrue(AppPrefs.isExitConfirmationEnabled());

		advanced.resume();
		// Logged before send_report, so the line must turn up in the EXTRA_TEXT of the send
		// intent.
		Debug.log("a line of the log");
		find(advanced.get(), "send_report").performClick();
		// send_report finishes the advanced screen with code 5. Settings passes the same code on
		// to main, which answers by starting a chooser that wraps an ACTION_SEND.
		assertEquals(5, shadowOf(advanced.get()).getResultCode());
		finishInto(settings.get(), advanced.get());
		assertEquals(5, shadowOf(settings.get()).getResultCode());
		finishInto(main.get(), settings.get());
		Intent chooser = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("a line of the log"));
	}

	@Test
	public void aboutTurnsDebugModeOnAndTheDebugScreenSavesItsValues() throws Exception {
		// Stored before the debug screen opens, so its list must show "18".
		DebugFlags.setMinimalHoursToFillScreen(18);
		ActivityController<SettingsActivity> settings = openSettings();
		ActivityController<AboutActivity> about = open(settings.get(), "about", AboutActivity.class);
		WebView page = about.get().findViewById(R.id.web_content);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The About page is HTML loaded into the WebView: the version 1.0 must be filled in, and
		// no "<?=" marker may be left.
		assertTrue(html, html.contains(">1.0</span>") && !html.contains("<?="));

		Object javaApi = shadowOf(page).getJavascriptInterface("javaApi");
		// enableDebug is called by reflection on the object registered as "javaApi". The call
		// closes About and sets debug both in DebugFlags and in the "debug_mode" preference.
		Method enableDebug = javaApi.getClass().getMethod("enableDebug");
		enableDebug.setAccessible(true);
		enableDebug.invoke(javaApi);
		idle();
		assertTrue(about.get().isFinishing());
		assertTrue(DebugFlags.isDebug());
		assertTrue(OptionsManager.getPreferences().getBoolean("debug_mode", false));
		// Pausing and resuming settings makes the debug entry visible.
		settings.pause().resume();
		assertTrue(find(settings.get(), "debug").isVisible());

		ActivityController<DebugSettingsActivity> debug = open(settings.get(), "debug", DebugSettingsActivity.class);
		ListPreference hours = find(debug.get(), "minimal_hours_to_fill_screen");
		assertEquals("18", hours.getValue());
		// The list stores strings; after pause, DebugFlags reads the value back as the int 20.
		hours.setValue("20");
		find(debug.get(), "fps_counter").performClick();
		debug.pause();
		assertEquals(20, DebugFlags.getMinimalHoursToFillScreen());
		assertTrue(DebugFlags.isFpsCounterVisible());
	}

	@Test
	public void anotherDefaultProviderIsSentWithTheNextDownload() throws Exception {
		ActivityController<WeatherSettingsActivity> weather = open(openSettings().get(), "weather", WeatherSettingsActivity.class);
		ListPreference provider = find(weather.get(), "provider");
		assertEquals("default", provider.getValue());
		// After the change the summary shows "foreca". The await pumps the looper and IO thread
		// until the main location's forecast carries foreca as its data provider.
		assertTrue(provider.callChangeListener("foreca"));
		assertEquals("foreca", provider.getSummary());
		final Location location = main.get().getFragment().getApp().getMainController().getLocation();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "foreca".equals(location.weather.forecast.getDataProviderId());
			}
		});
	}

	@Test
	public void androidEntriesOpenTheirScreensAndSetAsWallpaperReachesTheMainScreen() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		// The widgets intent is then removed from the queue, so the next open() peeks at the
		// intent the next click starts; the alarm intent below is removed the same way.
		open(settings.get(), "widgets", WidgetSettingsActivity.class);
		shadowOf(settings.get()).getNextStartedActivity();
		assertTrue(open(settings.get(), "dream", DreamSettingsActivityForApp.class).get().getIntent().getBooleanExtra("inApp", false));
		// closed without a choice
		shadowOf(settings.get()).receiveResult(shadowOf(settings.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		open(settings.get(), "alarm_clock", AlarmListActivity.class);
		shadowOf(settings.get()).getNextStartedActivity();

		ActivityController<WallpaperSettingsActivityForApp> wallpaper = open(settings.get(), "wallpaper",
				WallpaperSettingsActivityForApp.class);
		// Set as wallpaper finishes its screen with code 7, which settings forwards to main. Main
		// then starts the live wallpaper chooser and nothing else.
		find(wallpaper.get(), "set_as_wallpaper").performClick();
		finishInto(settings.get(), wallpaper.get());
		assertEquals(7, shadowOf(settings.get()).getResultCode());
		finishInto(main.get(), settings.get());
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(main.get()).getNextStartedActivity().getAction());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}
}
