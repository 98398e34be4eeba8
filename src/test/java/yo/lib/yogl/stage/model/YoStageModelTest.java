/*
 * Builds a YoStageModel for a location whose info comes from a stub location server and whose
 * forecast is injected as JSON. Tests then set the local hour and check light, cloud brightness
 * and wind. setUp keeps an order: info downloaded, location set, forecast JSON applied and awaited
 * until points exist, and only then MomentModel and YoStageModel. tearDown disposes them in
 * reverse. idle() alternates short real sleeps with draining the main looper, so work done on
 * other threads can post back.
 */
package yo.lib.yogl.stage.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import rs.lib.Platform;
import rs.lib.color.ColorMath;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Time;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.yogl.stage.util.DynamicWindModel;
import yo.server.StubServer;

/**
 * The stage model of Tokyo (+09:00, from the replacement server) with tomorrow's forecast given as
 * the weather server's JSON: overcast all day, snow at 12:00, rain at 13:00, wind 4 m/s from the
 * west with gusts of 8.
 */
@RunWith(RobolectricTestRunner.class)
public class YoStageModelTest {
	private StubServer server;
	private Location location;
	private MomentModel momentModel;
	private YoStageModel model;
	private long tomorrow;

	@Before
	public void setUp() throws Exception {
		Platform.init(RuntimeEnvironment.getApplication());
		server = StubServer.start(0);
		// Port 0 lets the stub take any free port, so the location URL is built from its actual
		// base URL.
		YoServer.geti().locationServerUrl = server.baseUrl() + "location/";
		LocationManager manager = new LocationManager();
		LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:1850147"), manager);
		infoTask.start();
		while (!infoTask.isFinished()) idle();
		location = new Location(manager, "test");
		location.setId("gn:1850147");
		// trimToDay of the local time at offset 9, plus a day, gives tomorrow's local midnight, so
		// every hour set later falls inside the injected day.
		tomorrow = Time.trimToDay(Time.getLocalTime(9)) + Time.DAY;
		JSONArray intervals = new JSONArray();
		for (int hour = 0; hour < 24; hour++) {
			// Intervals are given in GMT with a Z suffix, so each local +09:00 hour is converted;
			// local 12:00 becomes 03:00 GMT.
			long start = Time.toGmt(tomorrow + hour * Time.HOUR, 9);
			String mode = hour == 12 ? "snow" : hour == 13 ? "rain" : "no";
			intervals.put(new JSONObject("{\"start\": \"" + Time.formatTime(start) + "Z\", \"end\": \""
					+ Time.formatTime(start + Time.HOUR) + "Z\", \"temperature\": 0, \"sky\": {\"clouds\": \"overcast\","
					+ " \"precipitation\": {\"mode\": \"" + mode + "\", \"intensity\": \"regular\"}},"
					+ " \"wind\": {\"speed\": 4, \"direction\": 270, \"gust\": 8}}"));
		}
		location.weather.forecast.setDebugJson(new JSONObject().put("intervals", intervals));
		while (location.weather.forecast.forecastPoints.isEmpty()) idle();
		momentModel = new MomentModel(location, "test");
		model = new YoStageModel(momentModel);
	}

	@After
	public void tearDown() {
		model.dispose();
		momentModel.dispose();
		location.dispose();
		server.stop();
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setLocalHour(int hour) {
		momentModel.moment.setLocalTime(tomorrow + hour * Time.HOUR);
		// apply() publishes the new moment; without it the stage model would not see the hour
		// change.
		momentModel.apply();
	}

	@Test
	public void ambientLightFollowsDayAndNightOfTheLocalTime() {
		setLocalHour(12);
		assertFalse(model.light.isDarkForHuman());
		setLocalHour(0);
		assertTrue(model.light.isDarkForHuman());
	}

	@Test
	public void overcastIsDarkAtNightAndSnowLeavesTheSheetBrighterThanRain() {
		setLocalHour(0);
		assertTrue(ColorMath.luminance(model.light.getCloudsLightColor()) < 0.3f);
		setLocalHour(12);
		// Hours 12 and 13 differ only in precipitation mode, so the luminance gap comes from snow
		// against rain and must exceed 0.05.
		float snow = ColorMath.luminance(model.light.getOvercastSheetLightColor());
		setLocalHour(13);
		float rain = ColorMath.luminance(model.light.getOvercastSheetLightColor());
		assertTrue(snow + " > " + rain, snow > rain + 0.05f);
	}

	@Test
	public void windStaysWithinSpeedAndGusts() throws Exception {
		setLocalHour(9);
		final DynamicWindModel wind = new DynamicWindModel();
		// Starts as an empty range so the first change sets both ends.
		final float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
		wind.onChange.add(new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				range[0] = Math.min(range[0], wind.getSpeed());
				range[1] = Math.max(range[1], wind.getSpeed());
			}
		});
		wind.setStageModel(model);
		wind.setPlay(true);
		// 100 rounds of 200 ms looper time, 20 seconds in all, give the gusts room to vary; the
		// short real sleep lets other threads post.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(15);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		wind.dispose();
		// from the west the wind blows to the right: 4 m/s, swinging by the gusts' excess (4)
		assertTrue(range[0] + ".." + range[1], range[0] >= -0.001f && range[1] <= 8.001f && range[1] - range[0] > 0.5f);
	}
}
