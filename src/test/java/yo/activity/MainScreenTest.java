/*
 * Drives MainActivity under Robolectric against the stub server that HostTestSupport starts. It
 * checks the weather and landscape shown for home and for selected locations, the timing of the
 * time-swipe tutorial, the new-landscapes dialog leading to the organizer, the sale dialog's
 * schedule and the landscape collection message. setUp marks the guides as done so that each test
 * enables only the event it exercises, and tearDown destroys the live activity before the server
 * goes down. start() replaces any running activity, and every helper reads through the controller
 * it leaves in the field. Timed behaviour is advanced with the main looper's idleFor instead of
 * real waits.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rs.lib.task.Task;
import rs.lib.time.Time;
import yo.activity.guide.TimeSwipeTutorial;
import yo.app.R;
import yo.app.view.message.MessageQueue;
import yo.host.HostController;
import yo.host.model.location.LocationStore;
import yo.host.model.options.EventSchedule;
import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.AppPrefs;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.host.HostTestSupport;
import yo.host.model.HostModel;
import yo.server.StubServer;

/**
 * The main screen as the launcher shows it, with the host, the model and the replacement server.
 * Each test is a new process: the singletons made once per process are forgotten first.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Location ids that the tests select; the assertions expect the stub server to name them
	 * Bergen and London.
	 */
	private static final String BERGEN = "gn:3161732";
	private static final String LONDON = "gn:2643743";

	private StubServer server;
	/**
	 * The one live MainActivity. start() and tearDown destroy it, so a relaunch always gets a
	 * fresh instance that reads persisted state.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		// every guide has run before: a test lets its own guide come due
		GeneralOptions.setTimeSwipeTutorialDone(true);
		EventSchedule.setNextTime(EventSchedule.SALE, -1);
		// Value 1 marks the landscape collection guide as shown;
		// landscapeCollectionMessageShowsOnce sets it back to 0 to make its message come due.
		GeneralOptions.setInt("landscape_collection_guide_shown", 1);
	}

	@After
	public void tearDown() throws Exception {
		// The activity is destroyed through pause, stop and destroy before HostTestSupport tears
		// down the server it talks to.
		if (controller != null) controller.pause().stop().destroy();
		HostTestSupport.tearDown(server);
	}

	/** The current temperature (°C) the replacement server gives for the location. */
	private float serverTemperature(String id) throws Exception {
		// Asks the stub server's weather endpoint directly, so the assertions compare against the
		// server's own value instead of a fixed number.
		URL url = new URL(server.baseUrl() + "weather/?request=current&location=" + id);
		try (InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
			// Reads weather.temperature from the JSON reply as a float.
			return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("weather").get("temperature").getAsFloat();
		}
	}

	private MainFragment start() throws Exception {
		// Destroys the previous activity first, so a second call behaves like a relaunch; the
		// tests use this to check what persisted (tutorial done, dialog or message not repeated).
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Polls until the activity has a main fragment with a view, because callers go through
		// that fragment straight away.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return controller.get().getFragment() != null && controller.get().getFragment().getView() != null;
			}
		});
		return controller.get().getFragment();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs whatever becomes due, so scheduled
		// delays pass without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private MessageQueue messages() {
		// Goes from the fragment to the app, its main controller, the screen and then the HUD;
		// this needs start() to have run so that controller is set.
		return controller.get().getFragment().getApp().getMainController().screen.getHud().getMessageQueue();
	}

	/**
	 * Waits for a showing dialog other than earlier. With earlier null and no dialog yet, null !=
	 * null is false, so isShowing is never called on null.
	 */
	private static Dialog awaitDialog(final Dialog earlier) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != earlier && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private String text(int id) {
		// The view with this id must be a TextView, or the cast throws ClassCastException.
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void awaitText(final int id, final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Also requires a non-empty temperature, so assertCelsius, called afterwards,
				// reads a filled-in value.
				return text(id).equals(text) && !text(R.id.temperature).isEmpty();
			}
		});
	}

	/** The shown temperature is the server's, rounded, in degrees Celsius. */
	private void assertCelsius(float expected) {
		String shown = text(R.id.temperature);
		// Passes the shown text as the message, so a failure reports what was actually displayed.
		assertTrue(shown, shown.endsWith("\u00B0C"));
		// Drops the two trailing characters (the degree sign and C) and allows 0.5 of slack for
		// rounding: a server value of 12.4 shown as "12°C" differs by 0.4 and passes.
		assertEquals(expected, Float.parseFloat(shown.substring(0, shown.length() - 2)), 0.5f);
	}

	@Test
	public void showsHomeAndItsWeatherInTheChosenUnitsThenTheSelectedLocation() throws Exception {
		// what an earlier run left: Oxford as home, the metric unit system
		LocationStore.setFixedHomeId("gn:2640729");
		LocationStore.setSelectedId(Location.ID_HOME);
		OptionsManager.getPreferences().edit().putString("unit_system", "metric").apply();

		// Built directly rather than through start(), since controller is still null here;
		// awaitText does the waiting.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitText(R.id.location_name, "Oxford");
		assertCelsius(serverTemperature("gn:2640729"));
		// The metric unit system set above must also give wind speeds in km/h.
		assertTrue(text(R.id.wind), text(R.id.wind).endsWith(" km/h"));
		assertEquals("Village", text(R.id.landscape_name));

		// another location, chosen in the location search, which has got its info
		LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(BERGEN),
				HostController.getInstance().getModel().getLocationManager());
		info.start();
		controller.get().getFragment().onLocationSelected(BERGEN, false);
		awaitText(R.id.location_name, "Bergen");
		assertCelsius(serverTemperature(BERGEN));
		assertEquals("Fjord harbour", text(R.id.landscape_name));
		// The selection made in the fragment must reach the host model's location manager.
		assertEquals(BERGEN, HostController.getInstance().getModel().getLocationManager().getSelectedId());

		// a location with no landscape of its own, none near it: the default one
		LocationInfoDownloadTask london = new LocationInfoDownloadTask(new ServerLocationInfoRequest(LONDON), HostController.getInstance().getModel().getLocationManager());
		london.start();
		// Unlike Bergen, London's info download is awaited before the location is selected.
		await(() -> london.isFinished());
		controller.get().getFragment().onLocationSelected(LONDON, false);
		awaitText(R.id.location_name, "London");
		assertEquals("Village", text(R.id.landscape_name));
	}

	@Test
	public void timeSwipeTutorialShowsAfterItsDelayUntilSwiped() throws Exception {
		// Re-enables only the tutorial that setUp marked done.
		GeneralOptions.setTimeSwipeTutorialDone(false);
		TimeSwipeTutorial tutorial = start().getApp().getTutorials().getTimeSwipeTutorial();
		// After 4000 ms the tutorial is not yet running, but after 5100 ms it is, which pins its
		// delay between those two values.
		idleFor(4000);
		assertFalse(tutorial.isRunning());
		idleFor(1100);
		assertTrue(tutorial.isRunning());

		// A swipe ends the tutorial and must persist the done flag after a short idle.
		tutorial.onTimeSwiped();
		idleFor(100);
		assertTrue(GeneralOptions.isTimeSwipeTutorialDone());
		// Relaunches and waits past the earlier delay: a finished tutorial must not start again.
		tutorial = start().getApp().getTutorials().getTimeSwipeTutorial();
		idleFor(6000);
		assertFalse(tutorial.isRunning());
	}

	@Test
	public void newLandscapesDialogOpensTheOrganizer() throws Exception {
		// the showcase came from the server after this install (all its groups are new), and the
		// background check left the announcement pending
		CheckShowcaseVersionTask.ourInstallVersionCode = 0;
		final Task update = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
		update.start();
		// Waits for the showcase update to finish before the pending flag is set and the screen
		// starts.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return update.isFinished();
			}
		});
		AppPrefs.setBoolean("new_landscapes_notification_pending", true);

		start();
		final Dialog dialog = awaitDialog(null);
		// The OK button stays disabled for a while, so the test polls before clicking it.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog.findViewById(R.id.ok_button).isEnabled();
			}
		});
		// The first child of the fragment_container view must show the first new group's label.
		assertEquals("Mountains: Alpine lake", ((TextView) ((android.view.ViewGroup) controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container).getView()).getChildAt(0)).getText().toString());
		dialog.findViewById(R.id.ok_button).performClick();
		idleFor(100);
		assertFalse(dialog.isShowing());
		// Confirming the dialog closes it and queues this HUD message.
		assertEquals("New landscapes added", messages().getCurrent().getText());
		// Clicking the screen while the message is current must open the landscape organizer,
		// scrolled to landscape "301" and centred, and must clear the message.
		controller.get().getFragment().getApp().getMainController().screen.performClick();
		idleFor(100);
		Intent organizer = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MainFragment.LANDSCAPE_ORGANIZER, organizer.getComponent().getClassName());
		assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("301"), organizer.getStringExtra("extra_scroll_to_landscape"));
		assertTrue(organizer.getBooleanExtra("extra_scroll_to_middle", false));
		assertNull(messages().getCurrent());
		// the groups shown are saved as announced
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups().groups.get(0).localInfo.isNotified;
			}
		});

		// After a relaunch the latest dialog is still the old one and no message is queued, so the
		// announcement is shown only once.
		start();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertNull(messages().getCurrent());
	}

	@Test
	public void saleDialogAnswersUnpaidAndComesBackAfterItsInterval() throws Exception {
		// The sale is offered to the FREE edition; a next time of 0 makes it due at once.
		HostModel.edition = HostModel.Edition.FREE;
		EventSchedule.setNextTime(EventSchedule.SALE, 0);
		start();
		Dialog dialog = awaitDialog(null);
		assertEquals("Sale! 30% off", ((TextView) dialog.findViewById(R.id.sale)).getText().toString());
		// The add button closes the dialog without unlocking the host; the existing comment notes
		// that "remind me later" is ticked.
		dialog.findViewById(R.id.add_button).performClick();
		idleFor(100);
		assertFalse(dialog.isShowing());
		assertFalse(HostController.getInstance().getModel().getHostState().isUnlocked());
		// "remind me later" was ticked: due again a day later, then two days after that
		long next = EventSchedule.getNextTime(EventSchedule.SALE);
		// The next time must be one day from now, within 60 s of slack for the time the test
		// takes.
		assertEquals(System.currentTimeMillis() + Time.DAY, next, 60000);
		assertEquals(2 * Time.DAY, EventSchedule.getInterval(EventSchedule.SALE));

		// A relaunch within that day shows no new dialog: the latest is still the one closed
		// above.
		start();
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void landscapeCollectionMessageShowsOnce() throws Exception {
		GeneralOptions.setInt("landscape_collection_guide_shown", 0);
		// The existing comment explains why a due sale shows no dialog here.
		EventSchedule.setNextTime(EventSchedule.SALE, 0); // due, but the unlimited edition is the full version
		start();
		idleFor(100);
		assertNull(ShadowDialog.getLatestDialog());
		// The collection guide shows as a HUD message, not as a dialog.
		assertEquals("Landscape collection", messages().getCurrent().getText());
		controller.get().getFragment().getApp().getMainController().screen.performClick();
		assertNull(messages().getCurrent());

		// After a relaunch the message is gone: the first showing has recorded it.
		start();
		idleFor(100);
		assertNull(messages().getCurrent());
	}
}
