/*
 * Checks that a photo landscape with day and night views swaps between them as the stage's moment
 * passes night and day, with the swaps timed on the main looper. The location info is built from
 * inline JSON and put into LocationInfoCollection, so no server is involved. A MomentModel on that
 * location feeds a YoStage holding the landscape, and run() advances the looper clock so the fades
 * can complete.
 */
package yo.lib.yogl.stage.landscape.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import rs.lib.Platform;
import rs.lib.display.Stage;
import rs.lib.gl.Renderer;
import rs.lib.time.Time;
import rs.lib.yogl.ui.UiManager;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewsControllerTest {
	private static void run(long ms) {
		// idleFor moves the paused main looper's clock forward and runs every task due by then,
		// which is how the fades progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void nightPhotoFadesInAfterSunsetAndOutAfterSunrise() throws Exception {
		Platform.init(RuntimeEnvironment.getApplication());
		LocationInfo info = new LocationInfo("gn:1850147");
		info.readJson(new JSONObject("{\"server\": {\"id\": \"gn:1850147\", \"latitude\": \"35.69\", \"longitude\": \"139.69\", \"e_time_zone\": \"+09:00\"}}"));
		LocationInfoCollection.geti().put(info);
		Location location = new Location(new LocationManager(), "test");
		location.setId("gn:1850147");
		MomentModel momentModel = new MomentModel(location, "test");
		// Tomorrow's local midnight at +09:00, so noon and midnight of one whole day can be set
		// whatever the current time.
		long tomorrow = Time.trimToDay(Time.getLocalTime(9)) + Time.DAY;
		momentModel.moment.setLocalTime(tomorrow + 12 * Time.HOUR);
		momentModel.apply();

		YoStage stage = new YoStage(momentModel, new Stage(new Renderer(2048), new UiManager(1)));
		LandscapeManifest manifest = new LandscapeManifest("Test", Arrays.asList(new LandscapeViewManifest("day", 1), new LandscapeViewManifest("night", 1)));
		PhotoLandscape landscape = new PhotoLandscape(new LandscapeInfo("test", manifest));
		stage.setLandscape(landscape);
		// At noon the day view is shown under the name "default", not "day".
		assertEquals("default", landscape.getView().name);
		run(100);
		momentModel.moment.setLocalTime(tomorrow);
		momentModel.apply();
		// 3 seconds of looper time covers the fade to the night view; the way back to noon is
		// given 1 second.
		run(3000);
		assertEquals("night", landscape.getView().name);
		momentModel.moment.setLocalTime(tomorrow + 12 * Time.HOUR);
		momentModel.apply();
		run(1000);
		assertEquals("default", landscape.getView().name);
		// One child remains after returning to day, so the faded-out night view is removed, not
		// kept.
		assertEquals(1, landscape.getRootPart().getContentContainer().children.size());
		stage.dispose();
	}
}
