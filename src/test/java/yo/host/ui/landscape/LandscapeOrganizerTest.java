/*
 * Drives the landscape organizer from end to end. setUp loads the host with Oxford as home, points
 * the showcase client at the replacement server and downloads Oxford's info with its nearby photo
 * landscapes. open clicks the main screen's Landscapes button and builds the organizer from the
 * intent it started. Helpers read the category lists from the organizer's views, and finish hands
 * its result back to the main screen. Others fake a documents app and its documents, answer
 * permission requests and step through the sky editor's screens. tearDown destroys any activity
 * still open.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkManager;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.HostModel;
import yo.host.model.location.LocationStore;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.state.data.flags.LandscapeResult;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.AppSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.YoRepository;
import yo.lib.android.utils.DeviceInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.skyeraser.ui.preview.EditorScreen;
import yo.lib.skyeraser.ui.preview.LandscapeScreen;
import yo.lib.skyeraser.ui.preview.PropertiesScreen;
import yo.server.StubServer;

/**
 * The landscape organizer as the main screen's Landscapes button opens it, with the host and the
 * replacement server: Oxford is home, its landscape the built-in village, its info (with the photo
 * landscapes near it) from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
	/**
	 * Its record is built in, so setUp only sets it as home and downloads its info.
	 */
	private static final String OXFORD = "gn:2640729";

	private StubServer server;
	/**
	 * Built on the first open and reused by later opens in the same test, so results can be
	 * delivered back to it.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Set by open and cleared by finish, so tearDown destroys it only while it is still open.
	 */
	private ActivityController<LandscapeOrganizerActivity> organizer;
	/**
	 * The main screen's start-for-result request; finish needs it to deliver the organizer's
	 * result back.
	 */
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
		// The host's queued showcase work is cancelled, and the repository's update task is
		// awaited, so no background load overlaps the one the organizer starts.
		WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelUniqueWork("showcase");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !YoRepository.geti().getShowcaseRepository().requestUpdateTask().isRunning();
			}
		});
		// The working API path, used by the organizer's own loads from here on.
		ShowcaseWebClient.baseUrl = server.baseUrl() + "api/";
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(OXFORD);
		request.setForceUpdate(true);
		// Must finish before any test starts, because the nearby photo landscapes come from
		// Oxford's downloaded info.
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
		// The organizer is destroyed before the main screen, the reverse of the order they were
		// opened in.
		if (organizer != null) organizer.pause().stop().destroy();
		if (main != null) main.pause().stop().destroy();
		HostTestSupport.tearDown(server);
	}

	private static LocationManager manager() {
		return HostController.getInstance().getModel().getLocationManager();
	}

	private LandscapeOrganizerActivity open() throws Exception {
		return open(null);
	}

	/** The main screen's Landscapes button, then the organizer it asked for (with the extra set), loaded. */
	private LandscapeOrganizerActivity open(String extra) throws Exception {
		// setup takes the activity through create, start and resume.
		if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup();
		// The Landscapes button lives in the main fragment's view, which exists only after
		// loading.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.get().getFragment() != null && main.get().getFragment().getView() != null;
			}
		});
		main.get().findViewById(R.id.landscapes_button).performClick();
		// Robolectric does not start the organizer; the test takes the intent from the recorded
		// request and builds the activity itself.
		request = shadowOf(main.get()).getNextStartedActivityForResult();
		// Each named extra is added as a true flag before the build.
		if (extra != null) request.intent.putExtra(extra, true);
		organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup();
		// Valley is built in, so once it appears the list has been drawn.
		awaitItem("Valley");
		return organizer.get();
	}

	private View findItem(String title) {
		ViewGroup categories = organizer.get().findViewById(R.id.categories);
		// categories may not be inflated yet while awaitItem is polling.
		for (int i = 0; categories != null && i < categories.getChildCount(); i++) {
			ViewGroup items = categories.getChildAt(i).findViewById(R.id.items);
			for (int j = 0; j < items.getChildCount(); j++) {
				// Returns the first match, in category order. Alpine lake appears both under the
				// nearby landscapes and under Mountains, so the nearby item is the one found.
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
		// Looked up again after the wait, because the view found inside the Callable is not kept.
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
			// Gives, for example, "Landscapes: [Village, Town, Valley]"; the outer list's toString
			// joins these with ", " inside brackets.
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
		// Fails if the organizer finished with a code other than the expected one.
		assertEquals(resultCode, shadowOf(organizer.get()).getResultCode());
		Intent data = shadowOf(organizer.get()).getResultIntent();
		organizer.pause().stop().destroy();
		organizer = null;
		// Delivered against the original request intent so the main screen can match the result to
		// its request.
		shadowOf(main.get()).receiveResult(request.intent, resultCode, data);
		return data;
	}

	private String shownLandscape() {
		return ((TextView) main.get().findViewById(R.id.landscape_name)).getText().toString();
	}

	private SpeedDialView dial() {
		return organizer.get().findViewById(R.id.speedDial);
	}

	/** Taps the speed dial's action, then hands over the activity it starts for a result. */
	private Intent tapAction(int id) {
		((FabWithLabelView) dial().findViewById(id)).getFab().performClick();
		// The action starts its activity for a result; the intent is returned so the test can
		// answer it or build the activity.
		return shadowOf(organizer.get()).getNextStartedActivityForResult().intent;
	}

	/** A documents app: files can be browsed. */
	private static void allowBrowse() {
		ResolveInfo documents = new ResolveInfo();
		documents.activityInfo = new ActivityInfo();
		documents.activityInfo.packageName = "documents";
		documents.activityInfo.name = "documents.Open";
		// Without this entry, the package manager would resolve no activity for the open intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(DeviceInfo.getOpenIntent(), documents);
	}

	/** A landscape file: its photo only. */
	private static byte[] landscapeFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A single entry named photo.jpg holding the built-in valley thumbnail; closing the zip
		// writes its directory before the bytes are taken.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			zip.write(Files.readAllBytes(new File("src/main/assets/landscape/thumb/valley.jpg").toPath()));
		}
		return out.toByteArray();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		// The landscape directory may not exist yet in a fresh process.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** A document of the name that a documents app hands over, its URI named by an id (as the Downloads provider's). */
	private static Uri document(String id, final String name, final byte[] bytes) {
		Uri uri = Uri.parse("content://test.documents/document/msf%3A" + id);
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// One row whose every column is the given name, so the organizer reads the display name
		// from here and not from the URI.
		resolver.setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return 0;
			}

			@Override
			public String getString(int index) {
				return name;
			}

			@Override
			public void close() {
			}
		});
		// Each open gets a new stream over the same bytes, so the document can be read more than
		// once.
		resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	/** A shown text (an action of the action mode) in the organizer's window, or null. */
	private static View findText(View view, String text) {
		// Depth-first search; a view counts only if it is shown, so action-mode items that are
		// hidden or removed are not found.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private View findText(String text) {
		// the action mode comes and goes animated
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return findText(organizer.get().getWindow().getDecorView(), text);
	}

	/** Answers the last permission request (once the requests posted are made). */
	private PermissionsRequest answerPermission(int result) {
		// Runs posted work first, so requests posted to the main looper have been made before the
		// last one is read.
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest asked = shadowOf(organizer.get()).getLastRequestedPermission();
		// Also recorded as granted with the application, so later permission checks pass.
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// as the system answers: the request is over (a next one may be made)
		ReflectionHelpers.setField(organizer.get(), "mHasCurrentPermissionsRequest", false);
		// A single result, matching the single permission these tests see requested.
		organizer.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
		return asked;
	}

	private static void awaitToast(final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast is compared; a matching toast followed by another one
				// would not be seen.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The speed dial's Browse: the documents app it starts. */
	private Intent browse() {
		// The main button opens the dial; its actions can be tapped only while it is open.
		dial().getMainFab().performClick();
		return tapAction(R.id.browse);
	}

	/** The discovery hint's pointers shown. */
	private int pointers() {
		int count = 0;
		ViewGroup content = organizer.get().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			// Pointers are direct children of the content view and are told apart by their id.
			if (content.getChildAt(i).getId() == R.id.hint_pointer) count++;
		}
		return count;
	}

	@Test
	public void opensWithTheBuiltInNearAndShowcaseLandscapesTheCurrentOneMarked() throws Exception {
		open();
		// Birch grove belongs to the showcase's Forests group, so its appearance means the
		// showcase has loaded.
		awaitItem("Birch grove");
		// Built-ins come first, then the nearby photo landscapes, the user's own and the showcase
		// groups; My landscapes and Coming soon are empty here.
		assertEquals("[Landscapes: [Village, Town, Valley], Photo landscapes nearby: [Alpine lake, Snowy ridge], My landscapes: [], "
				+ "Mountains: [Alpine lake, Snowy ridge, Valley village], Seaside: [Fjord harbour, Lighthouse, Sandy bay], "
				+ "Cities: [Old town square, River embankment], Forests: [Birch grove, Pine forest], Coming soon: []]", list());
		// Oxford's landscape is the built-in village, so only that item is marked.
		assertTrue(findItem("Village").isSelected());
		assertFalse(findItem("Town").isSelected());
		// An empty status means the showcase load reported no error.
		assertEquals("", showcaseStatus());
	}

	@Test
	public void aPickedLandscapeBecomesTheLocationsAlsoAfterARecreationBackChangesNothing() throws Exception {
		open();
		organizer.get().onBackPressed();
		// Back ends the organizer with RESULT_CANCELED, and the main screen keeps showing Village.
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
		// After the restart, a new LocationManager reads from storage, which proves the pick was
		// saved for Oxford and not only shown.
		ModelTestSupport.restart();
		new LocationManager().start();
		assertEquals("com.yowindow.town", LocationInfoCollection.geti().get(OXFORD).getLandscape());
	}

	@Test
	public void showcaseErrorRetryAndLockedLandscapes() throws Exception {
		// A path the server does not serve, so the showcase load fails.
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
		// The working path is restored first, so the retry succeeds.
		organizer.get().findViewById(R.id.showcase_retry).performClick();
		View locked = awaitItem("Lighthouse");
		assertEquals("", showcaseStatus());
		assertEquals(View.GONE, organizer.get().findViewById(R.id.showcase_retry).getVisibility());
		// the first of a premium group is open, the others locked, as a premium one in another
		// group (nothing is paid)
		assertFalse(findItem("Fjord harbour").isActivated());
		// Activated marks a locked item: Fjord harbour and Birch grove lead their groups and stay
		// open, while Lighthouse and Pine forest are locked.
		assertTrue(locked.isActivated());
		assertTrue(findItem("Pine forest").isActivated());
		assertFalse(findItem("Birch grove").isActivated());

		locked.performClick();
		// Tapping a locked item shows a dialog instead of picking it.
		AlertDialog pager = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(pager.isShowing());
		pager.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		});
		// The positive button leaves the organizer open.
		assertFalse(organizer.get().isFinishing());

		locked.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button ends the organizer with code 11 and no landscape id, so the main
		// screen keeps Village.
		assertNull(finish(11).getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertEquals("Village", shownLandscape());
	}

	@Test
	public void aNewShowcaseLoadLeavesTheGroupsPublishedBefore() throws Exception {
		final ShowcaseViewItemRepository showcase = new ShowcaseViewItemRepository();
		// The repository is used here without the organizer; the same page size is loaded twice.
		showcase.loadMore(2);
		await(() -> showcase.getResults().getValue().isSuccess());
		List<LandscapeCategory> shown = showcase.getResults().getValue().getData();
		showcase.loadMore(2);
		await(() -> showcase.getResults().getValue().isSuccess());
		// The second load must return as many groups as the first did.
		assertEquals(showcase.getResults().getValue().getData().size(), shown.size());
		// Guards against a pass in which both loads came back empty.
		assertFalse(shown.isEmpty());
	}

	@Test
	public void geoLocationHomeBindsThePickToTheCityOrEverywhere() throws Exception {
		manager().setGeoLocationEnabled(true);
		// Geo-location home resolved to Oxford, so the binding choice can name the city.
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
		// The city's name comes first and Everywhere second.
		assertEquals("Oxford", ((TextView) choices.getAdapter().getView(0, null, choices).findViewById(R.id.title)).getText().toString());
		assertEquals("Everywhere I go", ((TextView) choices.getAdapter().getView(1, null, choices).findViewById(R.id.title)).getText().toString());
		shadowOf(choices).performItemClick(1);
		// Choosing an entry alone does not end the organizer; OK is needed.
		assertFalse(organizer.get().isFinishing());
		dialog.findViewById(R.id.ok).performClick();

		Intent data = finish(Activity.RESULT_OK);
		// The id is the photo-landscape URL that LandscapeServer builds from the showcase item's
		// id.
		assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("301"), data.getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertTrue(data.getBooleanExtra(LandscapeResult.EXTRA_EVERYWHERE, false));
		// named as the showcase names it
		assertEquals("Alpine lake", shownLandscape());
		assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("301"), manager().getGeoLocationInfo().getLandscape());
		// Bound everywhere: the landscape goes to the geo-location info, and Oxford's own info
		// keeps none.
		assertNull(LocationInfoCollection.geti().get(OXFORD).getLandscape());
	}

	@Test
	public void tutorialLinkOpensTheBrowserAndAMissingThumbnailIsMade() throws Exception {
		LandscapeFiles files = new LandscapeFiles(RuntimeEnvironment.getApplication());
		// Written without a thumbnail, so the organizer must make one.
		write(files.getFile("Garden", 1), landscapeFile());
		final File thumb = new File(files.getThumbDir(), "Garden.yla.thumb_new2");

		open();
		awaitItem("Garden");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Picasso hands over its results in batches, after a delay
				shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
				ImageView image = findItem("Garden").findViewById(R.id.thumbnail);
				// Passes only once the thumbnail file exists and the drawable shown has the width
				// of the thumbnail dimension, which means the generated thumbnail was loaded.
				return thumb.exists() && image.getDrawable().getIntrinsicWidth() == image.getResources().getDimensionPixelSize(R.dimen.landscape_thumb_width);
			}
		});

		organizer.get().findViewById(R.id.tutorial_link).performClick();
		Intent browser = shadowOf(organizer.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link opens a view intent whose address ends with the tutorial name and the language.
		assertEquals("http://tutorials.example/tutorial/create_photo_landscape/en", browser.getDataString());
	}

	@Test
	public void speedDialOffersCameraPhotosAndBrowseTheDiscoveryHintOnce() throws Exception {
		allowBrowse();
		// Opened with the discovery flag, so the hint is shown.
		open("extra_gallery_and_camera_buttons_discovery");
		// posted on start and on resume, shown once: the main button's pointer
		assertEquals(1, pointers());

		dial().getMainFab().performClick();
		List<String> labels = new ArrayList<>();
		for (SpeedDialActionItem item : dial().getActionItems()) labels.add(item.getLabel(organizer.get()));
		// Browse is offered because allowBrowse registered a documents app.
		assertEquals("[Browse, Photos, Camera]", labels.toString());
		// the hint goes on to the actions it marks: Photos and Camera
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pointers() == 2;
			}
		});

		Intent editor = tapAction(R.id.device_gallery);
		assertEquals(SkyEraserActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("action_open_any", editor.getAction());
		// The editor is told the hint led there; the pointers go and the dial closes.
		assertTrue(editor.getBooleanExtra("discovery", false));
		assertEquals(0, pointers());
		assertFalse(dial().isOpen());
	}

	@Test
	public void importedLandscapeFileIsCopiedListedAndSelected() throws Exception {
		allowBrowse();
		open();
		Intent browse = browse();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, browse.getAction());
		// A cancelled browse changes nothing; a second browse is then answered with a text
		// document.
		shadowOf(organizer.get()).receiveResult(browse, Activity.RESULT_CANCELED, null);
		shadowOf(organizer.get()).receiveResult(browse(), Activity.RESULT_OK, new Intent().setData(document("40", "notes.txt", new byte[1])));
		awaitToast("Landscape file must have an .yla or image extension?");
		// Exactly one toast, and the organizer stays open after the rejected file.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(organizer.get().isFinishing());

		byte[] bytes = landscapeFile();
		shadowOf(organizer.get()).receiveResult(browse(), Activity.RESULT_OK, new Intent().setData(document("41", "Harbour dusk.yla", bytes)));
		File harbour = new LandscapeFiles(RuntimeEnvironment.getApplication()).getFile("Harbour dusk", 1);
		// Copied to the user landscape file under the document's name without its extension;
		// finish delivers its file URI.
		assertEquals("file://" + harbour.getAbsolutePath(), finish(Activity.RESULT_OK).getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertArrayEquals(bytes, Files.readAllBytes(harbour.toPath()));
		assertEquals("Harbour dusk", shownLandscape());
		open();
		// Reopened, the imported landscape is listed under My landscapes and marked as the current
		// one.
		assertTrue(awaitItem("Harbour dusk").isSelected());
		assertTrue(list().contains("My landscapes: [Harbour dusk]"));
	}

	@Test
	public void actionModeOnUserLandscapesSharesEditsAndDeletesAfterConfirmation() throws Exception {
		File garden = new LandscapeFiles(RuntimeEnvironment.getApplication()).getFile("Garden", 1);
		write(garden, landscapeFile());
		File lake = new LandscapeFiles(RuntimeEnvironment.getApplication()).getFile("Lake", 1);
		write(lake, landscapeFile());
		open();
		// A long click starts the action mode with Garden selected, which offers Edit.
		awaitItem("Garden").performLongClick();
		assertNotNull(findText("Edit"));
		// two selected: edit, share and binding need exactly one
		findItem("Lake").performClick();
		assertNull(findText("Edit"));
		assertNull(findText("Share"));
		assertNull(findText("Select"));
		// A second click on Lake deselects it, leaving only Garden.
		findItem("Lake").performClick();

		findText("Share").performClick();
		Intent chooser = shadowOf(organizer.get()).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Shared through the app's file provider, not by its file path.
		assertEquals("[content://yo.app.fileprovider/landscapes/Garden.yla]", send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
		shadowOf(organizer.get()).receiveResult(chooser, Activity.RESULT_OK, null);
		// Once sharing returns, the action mode is gone.
		assertNull(findText("Delete"));

		findItem("Lake").performLongClick();
		findText("Edit").performClick();
		Intent editor = shadowOf(organizer.get()).getNextStartedActivityForResult().intent;
		assertEquals("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", editor.getAction());
		// The editor opens Lake by its file URI.
		assertEquals(Uri.fromFile(lake), editor.getData());

		findItem("Garden").performLongClick();
		findText("Delete").performClick();
		AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete landscape \"Garden\"?", shadowOf(confirmation).getMessage().toString());
		// The file stays until the deletion is confirmed.
		assertTrue(garden.exists());
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findItem("Garden") == null;
			}
		});
		assertFalse(garden.exists());
		assertTrue(list().contains("My landscapes: [Lake]"));

		// a user landscape picked in place of a built-in one: the view is to be reloaded
		findItem("Lake").performClick();
		// Picked in place of the built-in village, so the result asks for a reload.
		assertTrue(finish(Activity.RESULT_OK).getBooleanExtra(LandscapeResult.EXTRA_NEEDS_RELOAD, false));
	}

	@Test
	public void myLandscapesAskForTheStoragePermissionExplainingADenial() throws Exception {
		open();
		shadowOf(organizer.get()).clickMenuItem(R.id.my_landscapes);
		PermissionsRequest denied = answerPermission(PackageManager.PERMISSION_DENIED);
		// The My landscapes menu item asks only for READ_EXTERNAL_STORAGE.
		assertEquals("[android.permission.READ_EXTERNAL_STORAGE]", Arrays.toString(denied.requestedPermissions));
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A permission required to open files", shadowOf(rationale).getMessage().toString());
		// Retry asks again
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A new request object, which shows the permission was asked for again.
		assertNotSame(denied, answerPermission(PackageManager.PERMISSION_GRANTED));
		// Granted, but no landscapes are stored, so a toast reports that.
		awaitToast("No landscapes found");
	}

	@Test
	public void restoreMovesLegacyLandscapesInOnceTheStorageMayBeReadAndReportsOnce() throws Exception {
		open();
		// The legacy directory's name depends on HostModel.isWeather.
		File legacy = new File(AppSession.getLandscapeDir(HostModel.isWeather() ? "YoWindowWeather" : "YoWindow"), "Lake.yla");
		write(legacy, landscapeFile());
		LocationInfo oxford = LocationInfoCollection.geti().get(OXFORD);
		oxford.setLandscape("file://" + legacy.getAbsolutePath());
		// Oxford points at the legacy file, so the restore must rewrite its landscape.
		oxford.apply();

		shadowOf(organizer.get()).clickMenuItem(R.id.restore);
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		});
		// nothing restored nor reported before the permission
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(legacy.exists());
		answerPermission(PackageManager.PERMISSION_GRANTED);
		awaitToast("Your landscapes restored");
		awaitItem("Lake");
		// Exactly one toast: the restore is reported once.
		assertEquals(1, ShadowToast.shownToastCount());
		File moved = new LandscapeFiles(RuntimeEnvironment.getApplication()).getFile("Lake", 1);
		assertTrue(moved.exists());
		assertFalse(legacy.exists());
		// Oxford's landscape now points at the moved file.
		assertEquals("file://" + moved.getAbsolutePath(), oxford.getLandscape());
	}

	/** The editor's screen of the type (and mode, 0 any) once it has its photo. */
	private static Fragment awaitScreen(final SkyEraserActivity editor, final Class<?> type, final int mode) throws Exception {
		final FragmentManager fragments = editor.getSupportFragmentManager();
		await(() -> {
			Fragment screen = fragments.findFragmentById(R.id.screen_container);
			// Waits until the screen has a view, the editor has photo data with a mask, and the
			// mode argument matches unless 0 was given.
			return type.isInstance(screen) && screen.getView() != null && editor.getPhotoData() != null && editor.getPhotoData().mask != null
					&& (mode == 0 || screen.getArguments().getInt("mode") == mode);
		});
		return fragments.findFragmentById(R.id.screen_container);
	}

	/**
	 * The editor the organizer started (with the gallery's photo, if given) from the sky through the
	 * horizon, the crop, the preview to the properties, where the landscape is saved under the name;
	 * its result goes back to the organizer. The landscape's id in the editor is returned.
	 */
	private String runEditor(Intent request, Uri photo, String name) throws Exception {
		ActivityController<SkyEraserActivity> editor = Robolectric.buildActivity(SkyEraserActivity.class, request).setup();
		// With a photo, the editor first asks a gallery for it; pause and resume follow the
		// result, as after returning from another activity.
		if (photo != null) {
			Intent gallery = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
			shadowOf(editor.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
			editor.pause().resume();
		}
		awaitScreen(editor.get(), EditorScreen.class, 0);
		shadowOf(editor.get()).clickMenuItem(R.id.accept);
		// The screens are awaited in the order the editor shows them: mode 2, then 3, then 1.
		awaitScreen(editor.get(), LandscapeScreen.class, 2).getView().findViewById(R.id.button).performClick();
		awaitScreen(editor.get(), LandscapeScreen.class, 3).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();
		awaitScreen(editor.get(), LandscapeScreen.class, 1);
		shadowOf(editor.get()).clickMenuItem(R.id.forward);
		EditText nameView = awaitScreen(editor.get(), PropertiesScreen.class, 0).getView().findViewById(R.id.landscape_name);
		// The editor fills the name field first; waiting for it keeps the typed name from being
		// overwritten.
		await(() -> nameView.length() != 0);
		nameView.setText(name);
		shadowOf(editor.get()).clickMenuItem(R.id.accept);
		await(() -> editor.get().isFinishing());
		// The editor's result is handed to the organizer against the intent that started it.
		shadowOf(organizer.get()).receiveResult(request, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
		// Read before the editor is destroyed.
		String id = editor.get().getPhotoData().info.getId();
		editor.pause().stop().destroy();
		return id;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photosOpenTheEditorWhoseSavedLandscapeIsSelectedAndShownUnderItsNameAlsoRenamed() throws Exception {
		Uri photo = Uri.parse("content://test.photos/photo.jpg");
		byte[] jpeg = Files.readAllBytes(new File("src/main/assets/landscape/thumb/valley.jpg").toPath());
		// The photo's content URI serves the built-in valley thumbnail.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
		open();
		dial().getMainFab().performClick();
		String name = runEditor(tapAction(R.id.device_gallery), photo, "Lough at noon");

		// The saved file is named by the id the editor returned.
		File saved = new LandscapeFiles(RuntimeEnvironment.getApplication()).getFile(name, 1);
		assertEquals("file://" + saved.getAbsolutePath(), finish(Activity.RESULT_OK).getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID));
		assertEquals("Lough at noon", shownLandscape());
		open();
		assertTrue(awaitItem("Lough at noon").isSelected());
		assertTrue(list().contains("My landscapes: [Lough at noon]"));

		// renamed in the editor (the action mode's Edit)
		findItem("Lough at noon").performLongClick();
		findText("Edit").performClick();
		// Edit starts the editor on the existing landscape, so no gallery photo is given.
		runEditor(shadowOf(organizer.get()).getNextStartedActivityForResult().intent, null, "Lough at dusk");
		finish(Activity.RESULT_OK);
		assertEquals("Lough at dusk", shownLandscape());
	}
}
