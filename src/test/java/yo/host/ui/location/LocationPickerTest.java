/*
 * Drives the location picker end to end under Robolectric against the stub server. Each test
 * starts the main screen, opens the picker through one of its buttons, and acts on the picker's
 * rows, search field or dialogs. It then feeds the picker's result back to the main screen and
 * checks what the screen shows and what the location model stored. setUp writes options and the
 * location store before the main activity starts, and it downloads info for two recents so they
 * get rows. Loading and searching are asynchronous, so checks poll through await or advance the
 * main looper by fixed spans with idleFor.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.location.LocationStore;
import yo.host.model.options.EventSchedule;
import yo.host.model.options.GeneralOptions;
import yo.host.ui.options.LocationWeatherSettingsActivity;
import yo.lib.android.BaseActivity;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.database.LocationEntity;
import yo.server.StubServer;

/**
 * The location picker as the main screen's Location and Home buttons open it, against the
 * replacement server: Oxford is home; Paris and Berlin are recents with their info, Moscow a
 * recent without it (it has no row).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {
	/**
	 * Location ids used by the tests; BERGEN has no downloaded info until a search turns it up and
	 * the user picks it.
	 */
	private static final String PARIS = "gn:2988507";
	private static final String BERLIN = "gn:2950159";
	private static final String BERGEN = "gn:3161732";

	private StubServer server;
	/**
	 * Controllers of every activity started through start, in start order; tearDown walks this
	 * list to destroy whichever activities are still alive before the server is stopped.
	 */
	private final List<org.robolectric.android.controller.ActivityController<?>> controllers = new ArrayList<>();
	private MainActivity main;
	/** The main screen's request of the picker. */
	private ShadowActivity.IntentForResult mainRequest;

	@Before
	public void setUp() throws Exception {
		// Everything below is written before MainActivity is built, so the main screen reads these
		// options and the location store when it is created.
		server = HostTestSupport.setUp();
		GeneralOptions.setTimeSwipeTutorialDone(true);
		EventSchedule.setNextTime(EventSchedule.SALE, -1);
		GeneralOptions.setInt("landscape_collection_guide_shown", 1);
		LocationStore.setFixedHomeId("gn:2640729");
		LocationStore.setSelectedId(Location.ID_HOME);
		// The order of the recents matters: the first test expects Bergen to be inserted ahead of
		// this whole list, and the favorite test expects Berlin to move in front of Paris.
		LocationStore.setRecents(Arrays.asList(PARIS, "gn:524901", BERLIN));
		main = start(MainActivity.class, null);
		download(PARIS);
		download(BERLIN);
		// A null text means any non-empty text, so this waits until the main screen shows some
		// temperature for the home location.
		awaitText(main, R.id.temperature, null);
	}

	@After
	public void tearDown() throws Exception {
		for (org.robolectric.android.controller.ActivityController<?> c : controllers) {
			// Activities that already finished and were destroyed are skipped; the others go
			// through pause, stop and destroy in lifecycle order.
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		HostTestSupport.tearDown(server);
	}

	/**
	 * setup() runs create, start and resume; the poll then waits until the activity is ready and
	 * any fragment has built its view, and 400 ms of looper time runs work posted meanwhile. The
	 * cast means type must be a BaseActivity subclass.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		final org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				BaseActivity<?> a = (BaseActivity<?>) c.get();
				return a.isReady() && (a.getFragment() == null || a.getFragment().getView() != null);
			}
		});
		idleFor(400);
		return c.get();
	}

	/** Clicks the main screen's button and starts the picker it asks for. */
	private LocationPickerActivity openPicker(int button) throws Exception {
		main.findViewById(button).performClick();
		// Kept so that returnToMain can hand the result back under the same request intent.
		mainRequest = shadowOf(main).getNextStartedActivityForResult();
		return start(LocationPickerActivity.class, mainRequest.intent);
	}

	/** Gives the main screen the picker's result. */
	private void returnToMain(Activity picker) {
		// The picker must already be finishing, so returnToMain is only valid after a pick or
		// Back.
		assertTrue(picker.isFinishing());
		ShadowActivity shadow = shadowOf(picker);
		shadowOf(main).receiveResult(mainRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
		// Gives the main screen 100 ms of looper time to act on the result.
		idleFor(100);
	}

	/**
	 * Runs a real info download for the id through the host's location manager and blocks until it
	 * finishes; setUp uses it so the picker has info for those recents and shows them as rows.
	 */
	private static void download(String id) throws Exception {
		final LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id),
				HostController.getInstance().getModel().getLocationManager());
		task.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.isFinished();
			}
		});
	}

	private static void idleFor(long ms) {
		// The main looper is paused under Robolectric, so tasks posted with a delay run only when
		// this moves its clock past their due time.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Waits for the text of the view (any non-empty text when text is null). */
	private static void awaitText(final Activity activity, final int id, final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String shown = ((TextView) activity.findViewById(id)).getText().toString();
				// For example, with text "Oslo" only the exact string "Oslo" passes, while "Oslo,
				// Norway" does not.
				return text == null ? !shown.isEmpty() : shown.equals(text);
			}
		});
	}

	private static ViewGroup rows(Activity picker) {
		return picker.findViewById(R.id.items);
	}

	/**
	 * Joins row titles with ", ", giving strings such as "Home: Oxford, Paris, Berlin"; tests
	 * compare whole strings, so row order is asserted too.
	 */
	private static String titles(Activity picker) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows(picker).getChildCount(); i++) {
			if (i > 0) b.append(", ");
			b.append(((TextView) rows(picker).getChildAt(i).findViewById(R.id.item_title)).getText());
		}
		return b.toString();
	}

	private static View row(Activity picker, String title) {
		for (int i = 0; i < rows(picker).getChildCount(); i++) {
			View row = rows(picker).getChildAt(i);
			if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(title)) return row;
		}
		// The failure message lists the titles actually shown, to make a missing row easy to see.
		throw new AssertionError(title + " not in " + titles(picker));
	}

	private static void awaitFinishing(final Activity activity) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	private static void type(Activity picker, String text) {
		((EditText) picker.findViewById(R.id.search_text)).setText(text);
		// Setting the text fires the picker's text handling; 600 ms of looper time runs whatever
		// it posts in that span, while server results may still need awaitTitles.
		idleFor(600);
	}

	private static void awaitTitles(final Activity picker, final String titles) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles.equals(titles(picker));
			}
		});
	}

	private static void awaitMessage(final Activity picker, final String message) throws Exception {
		awaitText(picker, R.id.message, message);
		// The message must also be visible, not just hold the text.
		assertEquals(View.VISIBLE, picker.findViewById(R.id.message).getVisibility());
	}

	@Test
	public void locationButtonPicksASearchedLocationAndHomeButtonMakesThePickHome() throws Exception {
		LocationPickerActivity picker = openPicker(R.id.search_button);
		// Home row first, then the recents that have info, in stored order.
		assertEquals("Home: Oxford, Paris, Berlin", titles(picker));
		type(picker, "be");
		// After two characters the list is filtered at once, with no wait; three characters also
		// bring the server result Bergen.
		assertEquals("Berlin", titles(picker));
		type(picker, "Ber");
		awaitTitles(picker, "Berlin, Bergen");
		// Bergen has no info yet: it appears only as a search result.
		assertNull(LocationInfoCollection.geti().get(BERGEN));

		row(picker, "Bergen").performClick();
		awaitFinishing(picker);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(BERGEN, shadowOf(picker).getResultIntent().getStringExtra("locationId"));
		returnToMain(picker);
		awaitText(main, R.id.location_name, "Bergen");
		awaitText(main, R.id.temperature, null);
		// The pick goes to the front of the recents, and the others keep their order, including
		// the recent that has no row.
		assertEquals(Arrays.asList(BERGEN, PARIS, "gn:524901", BERLIN), LocationStore.getRecents());

		// the Home button: rows without controls, the pick becomes home
		picker = openPicker(R.id.home_button);
		// In Home mode rows carry no info control.
		assertEquals(View.GONE, row(picker, "Paris").findViewById(R.id.item_info).getVisibility());
		row(picker, "Paris").performClick();
		returnToMain(picker);
		awaitText(main, R.id.location_name, "Paris");
		yo.lib.model.location.LocationManager manager = HostController.getInstance().getModel().getLocationManager();
		// Picking in Home mode moves the home to Paris while the selection stays the home alias,
		// so the main screen now shows Paris as home.
		assertEquals(PARIS, manager.resolveHomeId());
		assertEquals(Location.ID_HOME, manager.getSelectedId());
	}

	@Test
	public void searchShowsNothingFoundTooShortAndServerErrorWithRetry() throws Exception {
		LocationPickerActivity picker = openPicker(R.id.search_button);
		type(picker, "Xyz");
		awaitMessage(picker, "Nothing was found for \"Xyz\"");

		EditText field = picker.findViewById(R.id.search_text);
		// Two characters plus the keyboard's search action produce the too-short message, and no
		// full-search activity is started.
		type(picker, "Os");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitMessage(picker, "Enter at least 3 characters");
		assertNull(shadowOf(picker).peekNextStartedActivityForResult());

		// The port is saved so that the restarted stub listens at the same address the app uses;
		// in between, the search for "Osl" fails and shows the error and retry button.
		int port = server.getPort();
		server.stop();
		type(picker, "Osl");
		awaitMessage(picker, "Error");
		assertEquals(View.VISIBLE, picker.findViewById(R.id.retry_button).getVisibility());
		server = StubServer.start(port);
		picker.findViewById(R.id.retry_button).performClick();
		// Retry reruns the same search, and success hides the retry button again.
		awaitTitles(picker, "Oslo");
		assertEquals(View.GONE, picker.findViewById(R.id.retry_button).getVisibility());

		// a full search opens a picker searching the text, whose pick is this picker's
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The full search is a second picker started for result; its pick, passed back through
		// receiveResult, becomes this picker's own result id.
		ShadowActivity.IntentForResult search = shadowOf(picker).getNextStartedActivityForResult();
		LocationPickerActivity searching = start(LocationPickerActivity.class, search.intent);
		awaitTitles(searching, "Oslo");
		row(searching, "Oslo").performClick();
		awaitFinishing(searching);
		shadowOf(picker).receiveResult(search.intent, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());
		assertEquals("gn:3143244", shadowOf(picker).getResultIntent().getStringExtra("locationId"));
	}

	@Test
	public void favoriteAndRemovedRecentStaySoAfterTheModelIsReloaded() throws Exception {
		LocationPickerActivity picker = openPicker(R.id.search_button);
		// Berlin is recent 2 (Moscow has no row): it moves first among the recents
		row(picker, "Berlin").findViewById(R.id.item_icon).performClick();
		// Marking Berlin as a favorite moves it ahead of Paris among the recents.
		assertEquals("Home: Oxford, Berlin, Paris", titles(picker));
		row(picker, "Paris").findViewById(R.id.item_remove).performClick();
		assertEquals("Home: Oxford, Berlin", titles(picker));

		// A fresh LocationManager reads only persisted state: Paris is gone from the recents, the
		// rowless recent stays, and Berlin is still a favorite.
		yo.lib.model.location.LocationManager reloaded = new yo.lib.model.location.LocationManager();
		assertEquals(Arrays.asList(BERLIN, "gn:524901"), reloaded.getRecentLocations());
		assertTrue(reloaded.isFavorite(BERLIN));
		// Removing the stored Paris row may finish later than the click, hence the poll.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (LocationEntity e : OptionsDatabase.geti().locationDao().getAll()) {
					if (e.locationId.equals(PARIS)) return false;
				}
				return true;
			}
		});
	}

	@Test
	public void homeRowAsksPermissionFirstThenTheNearestLocationBecomesHome() throws Exception {
		// The shadow system location service gets an enabled GPS provider with a last known fix,
		// so finding the nearest location has a position to use.
		LocationManager system = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location position = new android.location.Location(LocationManager.GPS_PROVIDER);
		position.setLatitude(59.9);
		position.setLongitude(10.8);
		shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);

		LocationPickerActivity picker = openPicker(R.id.search_button);
		TextView action = row(picker, "Home: Oxford").findViewById(R.id.item_action);
		// The home row's action reads "Change" before any permission has been asked for.
		assertEquals("Change", action.getText().toString());
		action.performClick();
		// asked first: no "denied" dialog
		assertNull(ShadowDialog.getLatestDialog());
		ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
		// Only fine location is requested.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission is granted in the shadow application before the result is delivered, so a
		// later permission check by the picker also sees it granted.
		picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		final yo.lib.model.location.LocationManager manager = HostController.getInstance().getModel().getLocationManager();
		// The home changes asynchronously; the expected id is the same one the Oslo row returned
		// in the search test.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "gn:3143244".equals(manager.resolveHomeId());
			}
		});
		assertTrue(manager.isGeoLocationEnabled());
		// The main screen follows the new home without any result being passed back.
		awaitText(main, R.id.location_name, "Oslo");
		// a restart keeps geo-location on, and home where the device was
		yo.lib.model.location.LocationManager restarted = new yo.lib.model.location.LocationManager();
		assertTrue(restarted.isGeoLocationEnabled());
		assertEquals("gn:3143244", restarted.resolveHomeId());
	}

	@Test
	public void theHomeActionDialogShownAgainOpensOneHomeSearch() throws Exception {
		// location access asked for once and refused for good: the home row offers a choice
		LocationStore.setLocationPermissionRequested(true);
		LocationPickerActivity picker = openPicker(R.id.search_button);
		// Run twice: each time the dialog's first item must start exactly one activity, and the
		// second getNext being null shows that no extra search was queued.
		for (int i = 0; i < 2; i++) {
			row(picker, "Home: Oxford").findViewById(R.id.item_action).performClick();
			shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			assertNotNull(shadowOf(picker).getNextStartedActivityForResult());
			assertNull(shadowOf(picker).getNextStartedActivityForResult());
		}
	}

	@Test
	public void voiceWithoutRecognizerShowsErrorAndBackKeepsTheSelection() throws Exception {
		LocationPickerActivity picker = openPicker(R.id.search_button);
		View voice = picker.findViewById(R.id.voice_button);
		// The voice button is hidden when no recognizer exists; the test clicks it anyway.
		assertEquals(View.GONE, voice.getVisibility());
		// With checkActivities on, starting an intent no activity resolves throws
		// ActivityNotFoundException, which the picker reports as an "Error" toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		voice.performClick();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());

		picker.onBackPressed();
		// Back yields RESULT_CANCELED, and the main screen keeps the home selection.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		returnToMain(picker);
		assertEquals(Location.ID_HOME, HostController.getInstance().getModel().getLocationManager().getSelectedId());
		assertEquals("Oxford", ((TextView) main.findViewById(R.id.location_name)).getText().toString());
	}

	@Test
	public void infoOpensWeatherSettingsWhoseProviderIsSavedAndAskedFor() throws Exception {
		LocationPickerActivity picker = openPicker(R.id.search_button);
		row(picker, "Paris").findViewById(R.id.item_info).performClick();
		// peek leaves the request queued; it is taken later with getNext to route the settings
		// result back to the picker.
		Intent intent = shadowOf(picker).peekNextStartedActivityForResult().intent;
		LocationWeatherSettingsActivity settings = start(LocationWeatherSettingsActivity.class, intent);
		assertEquals("Paris", settings.getTitle().toString());
		// The property view's second child holds its value text.
		assertEquals("Default", ((TextView) ((ViewGroup) settings.findViewById(R.id.forecast_provider_property)).getChildAt(1)).getText().toString());

		settings.findViewById(R.id.forecast_provider_property).performClick();
		Intent editorIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
		Activity editor = start(yo.host.ui.weather.ForecastWeatherLocationSettingsActivity.class, editorIntent);
		((ListView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
		assertTrue(editor.isFinishing());
		// The editor's result carries no intent; the settings screen shows the new provider on
		// receiving it.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(), null);
		assertEquals("yrno", ((TextView) ((ViewGroup) settings.findViewById(R.id.forecast_provider_property)).getChildAt(1)).getText().toString());
		// Choosing a forecast provider leaves the current-weather provider at its default.
		assertEquals("Default", ((TextView) ((ViewGroup) settings.findViewById(R.id.current_provider_property)).getChildAt(1)).getText().toString());

		settings.onBackPressed();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// Picking Paris makes it the location whose next forecast download is checked below.
		row(picker, "Paris").performClick();
		returnToMain(picker);
		// saved with the location, and asked for by its next forecast download
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (LocationEntity e : OptionsDatabase.geti().locationDao().getAll()) {
					// The provider is stored in the location's server info inside its row.
					if (e.locationId.equals(PARIS)) return "yrno".equals(e.locationInfo.getServerInfo().getForecastProviderId());
				}
				return false;
			}
		});
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The main controller's shown location must download its forecast from the chosen
				// provider.
				return "yrno".equals(main.getFragment().getApp().getMainController().getLocation().weather.forecast.getDataProviderId());
			}
		});
	}

	@Test
	public void aCurrentProviderChosenForTheShownLocationIsAskedForAtOnce() throws Exception {
		LocationPickerActivity picker = openPicker(R.id.search_button);
		// In Location mode the home row also has an info control.
		row(picker, "Home: Oxford").findViewById(R.id.item_info).performClick();
		Activity settings = start(LocationWeatherSettingsActivity.class, shadowOf(picker).getNextStartedActivityForResult().intent);
		settings.findViewById(R.id.current_provider_property).performClick();
		Activity editor = start(yo.host.ui.weather.CurrentWeatherLocationSettingsActivity.class,
				shadowOf(settings).getNextStartedActivityForResult().intent);
		((ListView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
		// Here the editor's result is never passed back and the picker is left with Back, yet the
		// choice must still reach the shown location's current weather.
		picker.onBackPressed();
		returnToMain(picker);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "yrno".equals(main.getFragment().getApp().getMainController().getLocation().weather.current.getDataProviderId());
			}
		});
	}
}
