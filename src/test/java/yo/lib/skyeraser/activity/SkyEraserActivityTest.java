/*
 * Drives the photo-landscape editor activity through Robolectric with native graphics. Each test
 * starts SkyEraserActivity with an action and a data Uri. It waits for each fragment in
 * R.id.screen_container and for the photo and its mask to load, then moves on with menu items or
 * button clicks. Results are checked in the saved .yla zip, the result intent or the landscape
 * registry. A content Uri serves a small generated JPEG, and the host is loaded before each test
 * and torn down after. start() destroys any earlier controller, so one activity runs at a time.
 */
package yo.lib.skyeraser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.time.Time;
import yo.app.R;
import yo.host.HostTestSupport;
import yo.lib.skyeraser.SkyEraserGlView;
import yo.lib.skyeraser.core.LandscapeSource;
import yo.lib.skyeraser.ui.preview.EditorScreen;
import yo.lib.skyeraser.ui.preview.LandscapeScreen;
import yo.lib.skyeraser.ui.preview.PropertiesScreen;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LandscapeTransform;
import yo.server.StubServer;

/**
 * The photo-landscape editor started with its own intents, over the loaded host (whose Oxford is the
 * preview's place). Its screens go: the sky (editor screen), the horizon level, pan and crop, the
 * preview, the properties, then the save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest {
	/**
	 * Resolves only because setUp registers a stream for it on the shadow content resolver.
	 */
	private static final Uri PHOTO = Uri.parse("content://test.photos/photo.jpg");

	private StubServer server;
	private ActivityController<SkyEraserActivity> controller;
	/**
	 * Served for PHOTO and stored inside saved landscapes, so the saved photo can be compared byte
	 * for byte with it.
	 */
	private final byte[] jpeg = jpeg();

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		HostTestSupport.load();
		// Each read of PHOTO gets a new stream over the same bytes, so the activity can open the
		// photo more than once.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(PHOTO, () -> new ByteArrayInputStream(jpeg));
	}

	@After
	public void tearDown() throws Exception {
		// Pause, stop and destroy in lifecycle order for whatever activity the test left running,
		// before the host is torn down.
		if (controller != null) controller.pause().stop().destroy();
		HostTestSupport.tearDown(server);
	}

	/** A 240 x 160 photo. */
	private static byte[] jpeg() {
		// A height of 160 puts the photo's middle at 80, the horizon the loader sets before any
		// drag.
		Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(90, 140, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private SkyEraserActivity start(String action, Uri data) {
		// Tests that start several activities in a row, such as errorsFinishTheEditor, rely on the
		// earlier one being destroyed first.
		if (controller != null) controller.pause().stop().destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class).setAction(action).setData(data);
		// setup() runs create, start, postCreate, resume and visible, so the returned activity has
		// already handled its intent.
		controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
		return controller.get();
	}

	/** The screen shown once it is of the type (and mode) and has its photo. */
	private <T extends Fragment> T awaitScreen(final Class<T> type, final int mode) throws Exception {
		// Waits for the fragment and the loaded photo with its mask together. Mode 0 accepts any
		// mode; otherwise the fragment's "mode" argument must match: 2 for the horizon, 3 for pan
		// and crop, 1 for the preview, in the order goToPreview walks them.
		await(() -> {
			Fragment screen = controller.get().getSupportFragmentManager().findFragmentById(R.id.screen_container);
			LandscapeSource source = controller.get().getPhotoData();
			return type.isInstance(screen) && screen.getView() != null && source != null && source.mask != null
					&& (mode == 0 || screen.getArguments().getInt("mode") == mode);
		});
		// The fragment is looked up again here because the polling lambda can only return a
		// Boolean.
		return type.cast(controller.get().getSupportFragmentManager().findFragmentById(R.id.screen_container));
	}

	/** The stage behind the landscape screen's photo, once it is loaded. */
	private YoStage awaitStage(LandscapeScreen screen) throws Exception {
		// The GL view is the first child of main_content; its renderer gets the stage as its first
		// root child once the photo is loaded, which the await waits for.
		ViewGroup content = screen.getView().findViewById(R.id.main_content);
		final SkyEraserGlView glView = (SkyEraserGlView) content.getChildAt(0);
		await(() -> !glView.stageRenderer.rootContainer.children.isEmpty());
		return (YoStage) glView.stageRenderer.rootContainer.children.get(0);
	}

	private static void touch(View view, int action, float x, float y) {
		// Each call sends one event whose event time equals its down time, with meta state 0;
		// gestures are built by calling it with DOWN, MOVE and UP in turn on the same view.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void accept(int menuItem) {
		// Clicks an options-menu item as a user would; the activity decides what it does on the
		// current screen: accept on the editor and properties screens, forward on the preview.
		shadowOf(controller.get()).clickMenuItem(menuItem);
	}

	/** From the editor screen through horizon and crop (unchanged) to the preview. */
	private LandscapeScreen goToPreview() throws Exception {
		awaitScreen(EditorScreen.class, 0);
		accept(R.id.accept);
		// The horizon and crop steps advance with their own R.id.button, not the menu; the crop's
		// button sits inside crop_view_container.
		awaitScreen(LandscapeScreen.class, 2).getView().findViewById(R.id.button).performClick();
		awaitScreen(LandscapeScreen.class, 3).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();
		return awaitScreen(LandscapeScreen.class, 1);
	}

	private void awaitResult() throws Exception {
		// The activity finishes itself after saving; RESULT_OK is required, so a canceled finish
		// fails here.
		await(() -> controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
	}

	private static JSONObject manifestView(ZipFile zip) throws Exception {
		// The manifest entry is read by its declared size in a loop, since one read may return
		// fewer bytes than asked.
		InputStream in = zip.getInputStream(zip.getEntry("landscape.ywlj"));
		byte[] bytes = new byte[(int) zip.getEntry("landscape.ywlj").getSize()];
		for (int n = 0; n < bytes.length; ) n += in.read(bytes, n, bytes.length - n);
		return new JSONObject(new String(bytes, "UTF-8"));
	}

	/** A landscape saved earlier: the photo, no sky marked, its horizon at 40. */
	private File savedLandscape() throws Exception {
		// Written where the editor keeps its landscapes, under files/landscapes, so a save after
		// reopening targets this same file.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/photo_1.yla");
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			// Only a name and one day view with a horizon are written, and no mask.png, so a mask
			// found later in the zip was produced by the editor.
			zip.write("{\"name\": \"Lake\", \"views\": [{\"id\": \"day\", \"horizonLevel\": 40}]}".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			zip.write(jpeg);
		}
		return file;
	}

	@Test
	public void newPhotoGetsItsHorizonIsPreviewedAndSavedAsALandscape() throws Exception {
		SkyEraserActivity activity = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", PHOTO);
		awaitScreen(EditorScreen.class, 0);
		accept(R.id.accept);

		// the horizon step: the loader's horizon (the photo's middle) until the thumb is dragged
		LandscapeScreen horizon = awaitScreen(LandscapeScreen.class, 2);
		// 80 is half the photo's height of 160.
		await(() -> activity.getPhotoData().info.getManifest().getDefaultView().getHorizonLevel() == 80);
		PreviewPhotoView photoView = horizon.getView().findViewById(R.id.preview_view);
		RectF rect = photoView.getPhotoRect();
		// A tap a quarter of the way down the shown photo rect sets the horizon to a quarter of
		// 160, 40, within 1 for rounding.
		touch(photoView, MotionEvent.ACTION_DOWN, rect.centerX(), rect.top + rect.height() / 4);
		touch(photoView, MotionEvent.ACTION_UP, rect.centerX(), rect.top + rect.height() / 4);
		assertEquals(40, activity.getPhotoData().info.getManifest().getDefaultView().getHorizonLevel(), 1);
		horizon.getView().findViewById(R.id.button).performClick();
		awaitScreen(LandscapeScreen.class, 3).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();

		// the preview: a swipe over half the photo's width is 12 hours of the stage's moment
		LandscapeScreen preview = awaitScreen(LandscapeScreen.class, 1);
		YoStage stage = awaitStage(preview);
		View surface = preview.getView().findViewById(R.id.container);
		photoView = preview.getView().findViewById(R.id.preview_view);
		// Each 120 px move shifts the stage's local time by 12 hours, landing at 11 and then 23;
		// the photo's tint is read at each.
		touch(surface, MotionEvent.ACTION_DOWN, 20, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 140, 100);
		assertEquals(11, Time.hourOfDay(stage.getStageModel().moment.getLocalTime()));
		int dayTint = ((LightingColorFilter) photoView.getColorFilter()).getColorMultiply();
		touch(surface, MotionEvent.ACTION_MOVE, 260, 100);
		assertEquals(23, Time.hourOfDay(stage.getStageModel().moment.getLocalTime()));
		int nightTint = ((LightingColorFilter) photoView.getColorFilter()).getColorMultiply();
		// At night the photo's multiply color equals the stage's ambient light and differs from
		// the midday tint, so the preview tints the photo from the stage light.
		assertEquals(stage.getStageModel().light.getAmbientLightColor(), nightTint);
		assertNotEquals(dayTint, nightTint);

		// Forward leaves the preview for the properties screen, where accept saves and finishes.
		accept(R.id.forward);
		awaitScreen(PropertiesScreen.class, 0);
		accept(R.id.accept);
		awaitResult();
		Intent result = shadowOf(activity).getResultIntent();
		// A new landscape is saved under its generated id in files/landscapes, and the result's
		// data Uri points at that file.
		File file = new File(activity.getFilesDir(), "landscapes/" + activity.getPhotoData().info.getId() + ".yla");
		assertEquals("file://" + file.getAbsolutePath(), result.getDataString());
		assertTrue(result.getBooleanExtra("extra_has_changes", false));
		try (ZipFile zip = new ZipFile(file)) {
			// The saved horizon must be the dragged 40, the photo entry the exact JPEG bytes fed
			// in, and a mask.png present.
			assertEquals(40, manifestView(zip).getJSONArray("views").getJSONObject(0).getInt("horizonLevel"), 1);
			byte[] photo = new byte[jpeg.length];
			new java.io.DataInputStream(zip.getInputStream(zip.getEntry("photo.jpg"))).readFully(photo);
			assertArrayEquals(jpeg, photo);
			assertNotNull(zip.getEntry("mask.png"));
		}
	}

	@Test
	public void newPhotoSavedUnderItsOwnMissingFileIsKept() throws Exception {
		// the landscape's local path is the file it is saved to, which is not there (any more)
		SkyEraserActivity activity = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", PHOTO);
		// The target path is worked out before the flow so it can be set as the local path first,
		// while no file exists there.
		File file = new File(activity.getFilesDir(), "landscapes/" + activity.getPhotoData().info.getId() + ".yla");
		activity.getPhotoData().info.setLocalPath(file.getAbsolutePath());
		goToPreview();
		accept(R.id.forward);
		awaitScreen(PropertiesScreen.class, 0);
		accept(R.id.accept);
		awaitResult();
		// The save must leave the file on disk even though the local path pointed at a file that
		// was missing.
		assertTrue(file.exists());
	}

	@Test
	public void landscapeOpenedAgainIsRenamedAndReplaced() throws Exception {
		File file = savedLandscape();
		SkyEraserActivity activity = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", Uri.fromFile(file));
		goToPreview();
		accept(R.id.forward);
		PropertiesScreen properties = awaitScreen(PropertiesScreen.class, 0);
		EditText name = properties.getView().findViewById(R.id.landscape_name);
		// The properties screen fills the name from the saved manifest after it shows, so the test
		// waits for "Lake" before overwriting it.
		await(() -> name.getText().toString().equals("Lake"));
		name.setText("Lake at dawn");
		accept(R.id.accept);
		awaitResult();

		// Saving an opened landscape replaces it in place: the same file Uri comes back and no
		// .old copy is left. The zip has the new name and a mask, and the registry entry under the
		// file Uri has the new name.
		assertEquals(Uri.fromFile(file).toString(), shadowOf(activity).getResultIntent().getDataString());
		assertFalse(new File(file.getPath() + ".old").exists());
		try (ZipFile zip = new ZipFile(file)) {
			assertEquals("Lake at dawn", manifestView(zip).getString("name"));
			assertNotNull(zip.getEntry("mask.png"));
		}
		assertEquals("Lake at dawn", LandscapeInfoCollection.geti().get("file://" + file.getAbsolutePath()).getManifest().getName());
	}

	@Test
	public void acceptedCropIsStoredAndThePreviewShown() throws Exception {
		SkyEraserActivity activity = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", Uri.fromFile(savedLandscape()));
		awaitScreen(EditorScreen.class, 0);
		accept(R.id.accept);
		awaitScreen(LandscapeScreen.class, 2).getView().findViewById(R.id.button).performClick();
		View crop = awaitScreen(LandscapeScreen.class, 3).getView().findViewById(R.id.crop_view_container);
		View frame = crop.findViewById(R.id.crop_view);
		// A drag from (100, 100) to (70, 110) on the crop frame pans by (-30, 10), which the
		// accepted crop stores in the default view's transform.
		touch(frame, MotionEvent.ACTION_DOWN, 100, 100);
		touch(frame, MotionEvent.ACTION_MOVE, 70, 110);
		crop.findViewById(R.id.button).performClick();

		awaitScreen(LandscapeScreen.class, 1);
		LandscapeTransform transform = activity.getPhotoData().info.getManifest().getDefaultView().getTransform();
		assertEquals(-30, transform.pan.x, 0.01);
		assertEquals(10, transform.pan.y, 0.01);
	}

	@Test
	public void errorsFinishTheEditor() throws Exception {
		// a photo that cannot be read
		start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", Uri.parse("file:///no/such/photo.jpg"));
		// An unreadable photo Uri makes the activity show an "Error" toast and finish on its own,
		// so the test waits for finishing.
		await(() -> controller.get().isFinishing());
		assertEquals("Error", ShadowToast.getTextOfLatestToast());

		// An unknown action finishes already during setup, before start() returns.
		assertTrue(start("yo.skyeraser.activity.UNKNOWN", null).isFinishing());

		// no gallery app to pick a photo with
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(start("action_open_any", null).isFinishing());
		assertEquals("Install gallery app", ShadowToast.getTextOfLatestToast());
	}
}
