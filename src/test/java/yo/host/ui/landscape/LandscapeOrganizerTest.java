package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.location.LocationStore;
import yo.host.ui.landscape.state.data.flags.LandscapeResult;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.server.StubServer;

/**
 * The landscape organizer as the main screen's Landscapes button opens it, with the host and the
 * replacement server: Oxford is home, its landscape the built-in village, its info (with the photo
 * landscapes near it) from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
	private static final String OXFORD = "gn:2640729";

	private StubServer server;
	private ActivityController<MainActivity> main;
	private ActivityController<LandscapeOrganizerActivity> organizer;
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		// what an earlier run left: Oxford (its record is built in) as home
		LocationStore.setFixedHomeId(OXFORD);
		LocationStore.setSelectedId(Location.ID_HOME);
		// the host's background showcase check, if it runs, fails: a test's organizer loads it
		ShowcaseWebClient.baseUrl = server.baseUrl() + "missing/";
		HostTestSupport.load();
		WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelUniqueWork("showcase");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !YoRepository.geti().getShowcaseRepository().requestUpdateTask().isRunning();
			}
		});
		ShowcaseWebClient.baseUrl = server.baseUrl() + "api/";
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(OXFORD);
		request.setForceUpdate(true);
		final LocationInfoDownloadTask info = new LocationInfoDownloadTask(request, manager());
		info.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return info.isFinished();
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		if (organizer != null) organizer.pause().stop().destroy();
		if (main != null) main.pause().stop().destroy();
		HostTestSupport.tearDown(server);
	}

	private static LocationManager manager() {
		return HostController.getInstance().getModel().getLocationManager();
	}

	/** The main screen's Landscapes button, then the organizer it asked for, loaded. */
	private LandscapeOrganizerActivity open() throws Exception {
		if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.get().getFragment() != null && main.get().getFragment().getView() != null;
			}
		});
		main.get().findViewById(R.id.landscapes_button).performClick();
		request = shadowOf(main.get()).getNextStartedActivityForResult();
		organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup();
		awaitItem("Valley");
		return organizer.get();
	}

	private View findItem(String title) {
		ViewGroup categories = organizer.get().findViewById(R.id.categories);
		for (int i = 0; categories != null && i < categories.getChildCount(); i++) {
			ViewGroup items = categories.getChildAt(i).findViewById(R.id.items);
			for (int j = 0; j < items.getChildCount(); j++) {
				if (title.equals(((TextView) items.getChildAt(j).findViewById(R.id.title)).getText().toString())) return items.getChildAt(j);
			}
		}
		return null;
	}

	private View awaitItem(final String title) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findItem(title) != null;
			}
		});
		return findItem(title);
	}

	/** The titles of the categories, each followed by those of its landscapes. */
	private String list() {
		ViewGroup categories = organizer.get().findViewById(R.id.categories);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < categories.getChildCount(); i++) {
			ViewGroup items = categories.getChildAt(i).findViewById(R.id.items);
			List<String> itemTitles = new ArrayList<>();
			for (int j = 0; j < items.getChildCount(); j++) {
				itemTitles.add(((TextView) items.getChildAt(j).findViewById(R.id.title)).getText().toString());
			}
			titles.add(((TextView) categories.getChildAt(i).findViewById(R.id.title)).getText() + ": " + itemTitles);
		}
		return titles.toString();
	}

	private String showcaseStatus() {
		return ((TextView) organizer.get().findViewById(R.id.showcase_status)).getText().toString();
	}

	/** The organizer's result, handed to the main screen as Android does. */
	private Intent finish(int resultCode) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return organizer.get().isFinishing();
			}
		});
		assertEquals(resultCode, shadowOf(organizer.get()).getResultCode());
		Intent data = shadowOf(organizer.get()).getResultIntent();
		organizer.pause().stop().destroy();
		organizer = null;
		shadowOf(main.get()).receiveResult(request.intent, resultCode, data);
		return data;
	}

	private String shownLandscape() {
		return ((TextView) main.get().findViewById(R.id.landscape_name)).getText().toString();
	}

	@Test
	public void opensWithTheBuiltInNearAndShowcaseLandscapesTheCurrentOneMarked() throws Exception {
		open();
		awaitItem("Birch grove");
		assertEquals("[Landscapes: [Village, Town, Valley], Photo landscapes nearby: [Alpine lake, Snowy ridge], My landscapes: [], "
				+ "Mountains: [Alpine lake, Snowy ridge, Valley village], Seaside: [Fjord harbour, Lighthouse, Sandy bay], "
				+ "Cities: [Old town square, River embankment], Forests: [Birch grove, Pine forest], Coming soon: []]", list());
		assertTrue(findItem("Village").isSelected());
		assertFalse(findItem("Town").isSelected());
		assertEquals("", showcaseStatus());
	}

	@Test
	public void aPickedLandscapeBecomesTheLocationsAlsoAfterARecreationBackChangesNothing() throws Exception {
		open();
		organizer.get().onBackPressed();
		finish(Activity.RESULT_CANCELED);
		assertEquals("Village", shownLandscape());

		open();
		// recreated (as after a configuration change), the organizer still finishes with the pick
		organizer.recreate();
		awaitItem("Town").performClick();
		Intent data = finish(Activity.RESULT_OK);
		assertEquals("com.yowindow.town", data.getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertEquals("Town", data.getStringExtra(LandscapeResult.EXTRA_TITLE));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownLandscape().equals("Town");
			}
		});

		main.pause().stop().destroy();
		main = null;
		ModelTestSupport.restart();
		new LocationManager().start();
		assertEquals("com.yowindow.town", LocationInfoCollection.geti().get(OXFORD).getLandscape());
	}

	@Test
	public void showcaseErrorRetryAndLockedLandscapes() throws Exception {
		ShowcaseWebClient.baseUrl = server.baseUrl() + "missing/";
		open();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return showcaseStatus().equals("Landscapes could not be loaded");
			}
		});
		assertEquals(View.VISIBLE, organizer.get().findViewById(R.id.showcase_retry).getVisibility());

		ShowcaseWebClient.baseUrl = server.baseUrl() + "api/";
		organizer.get().findViewById(R.id.showcase_retry).performClick();
		View locked = awaitItem("Lighthouse");
		assertEquals("", showcaseStatus());
		assertEquals(View.GONE, organizer.get().findViewById(R.id.showcase_retry).getVisibility());
		// the first of a premium group is open, the others locked, as a premium one in another
		// group (nothing is paid)
		assertFalse(findItem("Fjord harbour").isActivated());
		assertTrue(locked.isActivated());
		assertTrue(findItem("Pine forest").isActivated());
		assertFalse(findItem("Birch grove").isActivated());

		locked.performClick();
		AlertDialog pager = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(pager.isShowing());
		pager.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		});
		assertFalse(organizer.get().isFinishing());

		locked.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(finish(11).getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertEquals("Village", shownLandscape());
	}

	@Test
	public void geoLocationHomeBindsThePickToTheCityOrEverywhere() throws Exception {
		manager().setGeoLocationEnabled(true);
		manager().getGeoLocationInfo().setLocationId(OXFORD);
		open();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return organizer.get().findViewById(R.id.landscape_binding).getVisibility() == View.VISIBLE;
			}
		});

		// a photo landscape near the city after a built-in one: where should it show?
		awaitItem("Alpine lake").performClick();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals("Oxford", ((TextView) choices.getAdapter().getView(0, null, choices).findViewById(R.id.title)).getText().toString());
		assertEquals("Everywhere I go", ((TextView) choices.getAdapter().getView(1, null, choices).findViewById(R.id.title)).getText().toString());
		shadowOf(choices).performItemClick(1);
		assertFalse(organizer.get().isFinishing());
		dialog.findViewById(R.id.ok).performClick();

		Intent data = finish(Activity.RESULT_OK);
		assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("301"), data.getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertTrue(data.getBooleanExtra(LandscapeResult.EXTRA_EVERYWHERE, false));
		assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("301"), manager().getGeoLocationInfo().getLandscape());
		assertNull(LocationInfoCollection.geti().get(OXFORD).getLandscape());
	}

	@Test
	public void tutorialLinkOpensTheBrowserAndAMissingThumbnailIsMade() throws Exception {
		LandscapeFiles files = new LandscapeFiles(RuntimeEnvironment.getApplication());
		File landscape = files.getFile("Garden", 1);
		landscape.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(landscape))) {
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			zip.write(Files.readAllBytes(new File("src/main/assets/landscape/thumb/valley.jpg").toPath()));
		}
		final File thumb = new File(files.getThumbDir(), "Garden.yla.thumb_new2");

		open();
		awaitItem("Garden");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Picasso hands over its results in batches, after a delay
				shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
				ImageView image = findItem("Garden").findViewById(R.id.thumbnail);
				return thumb.exists() && image.getDrawable().getIntrinsicWidth() == image.getResources().getDimensionPixelSize(R.dimen.landscape_thumb_width);
			}
		});

		organizer.get().findViewById(R.id.tutorial_link).performClick();
		Intent browser = shadowOf(organizer.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://tutorials.example/tutorial/create_photo_landscape/en", browser.getDataString());
	}
}
