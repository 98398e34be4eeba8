/*
 * Tests that the time bar's weather layer places one icon per forecast hour and mirrors its layout
 * for right-to-left text. Each test first builds a location from a generated forecast JSON, then
 * puts a moment model, a stage and a time bar around it and runs a layout with stage.validate().
 * The test then reads the visible icons from timeBar.weatherLayer.children. The location helper
 * also starts the platform and an app session, which tearDown disposes.
 */
package yo.lib.yogl.ui.timeBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Platform;
import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.gl.Renderer;
import rs.lib.locale.Localizer;
import rs.lib.time.Time;
import rs.lib.yogl.ui.UiManager;
import yo.lib.AppSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.weather.WeatherIcon;
import yo.lib.yogl.ui.weather.WeatherIconPicker;

@RunWith(RobolectricTestRunner.class)
public class WeatherLayerTest {
	/**
	 * Set only inside location(), so every test must call that helper before tearDown runs.
	 */
	private AppSession session;

	@After
	public void tearDown() {
		session.dispose();
	}

	/** A location with a forecast of hours from the start (GMT): overcast, rain, overcast, ... */
	private Location location(long start, int hours) throws Exception {
		Platform.init(RuntimeEnvironment.getApplication());
		session = AppSession.create(Thread.currentThread());
		Location location = new Location(new LocationManager(), "test");
		location.setId("gn:2640729");
		JSONArray intervals = new JSONArray();
		// The bound is inclusive, so hours 24 gives 25 one-hour intervals, the last starting 24
		// hours after start; even hours are dry, odd hours rain.
		for (int hour = 0; hour <= hours; hour++) {
			long time = start + hour * Time.HOUR;
			// Each start and end gets a trailing "Z" so the formatted times are read as GMT.
			intervals.put(new JSONObject("{\"start\": \"" + Time.formatTime(time) + "Z\", \"end\": \""
					+ Time.formatTime(time + Time.HOUR) + "Z\", \"sky\": {\"clouds\": \"overcast\", \"precipitation\": "
					+ (hour % 2 == 0 ? "{\"mode\": \"no\"}" : "{\"mode\": \"rain\", \"intensity\": \"regular\"}") + "}}"));
		}
		location.weather.forecast.setDebugJson(new JSONObject().put("intervals", intervals));
		// The forecast points fill in only after main-looper work, so the loop sleeps 10 ms and
		// drains the Robolectric main looper until points exist; with none it would never return.
		while (location.weather.forecast.forecastPoints.isEmpty()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return location;
	}

	@Test
	public void timeBarShowsOneIconPerForecastHour() throws Exception {
		// tomorrow's hours (GMT; the location's zone is not known yet): overcast, rain, overcast, ...
		long tomorrow = Time.trimToDay(Time.getCurrentGmt()) + Time.DAY;
		Location location = location(tomorrow, 24);
		MomentModel momentModel = new MomentModel(location, "test");
		// Noon of the generated day, so the bar's day is the one the 25 intervals cover.
		momentModel.moment.setLocalTime(tomorrow + 12 * Time.HOUR);
		momentModel.apply();

		Stage stage = new Stage(new Renderer(2048), new UiManager(1));
		TimeBar timeBar = new TimeBar(momentModel);
		// 28 px an hour: the 24 px icons neither overlap nor leave room for fillers
		timeBar.setWidth(24 * 28);
		stage.addChild(timeBar);
		stage.validate();

		List<String> shown = new ArrayList<>();
		List<String> expected = new ArrayList<>();
		for (DisplayObject child : timeBar.weatherLayer.children) {
			WeatherIcon icon = (WeatherIcon) child;
			if (icon.isVisible()) shown.add((int) icon.getX() + ":" + icon.frameIndex);
		}
		for (int hour = 0; hour < 24; hour++) {
			// The icon is 24 px wide, so an icon centred on its hour starts 12 px to the left,
			// e.g. hour 3 → 84 − 12 = 72, with the rain frame since 3 is odd.
			expected.add((hour * 28 - 12) + ":" + (hour % 2 == 0 ? WeatherIconPicker.OVERCAST : WeatherIconPicker.RAIN));
		}
		assertEquals(expected, shown);
		stage.dispose();
		momentModel.dispose();
		location.dispose();
	}

	@Test
	public void liveIconsWithTomorrowAreMirroredOnceInRightToLeft() throws Exception {
		// Starts a day before today and runs 96 hours, so the forecast covers yesterday through
		// the days after tomorrow.
		Location location = location(Time.trimToDay(Time.getCurrentGmt()) - Time.DAY, 96);
		MomentModel momentModel = new MomentModel(location, "test");
		Stage stage = new Stage(new Renderer(2048), new UiManager(1));
		TimeBar timeBar = new TimeBar(momentModel) {
			@Override
			public boolean isTomorrowVisible() {
				return true;
			}
		};
		timeBar.setWidth(24 * 28);
		stage.addChild(timeBar);
		stage.validate();

		// a second layout, right to left: the same icons (the live one too), each mirrored once
		List<String> expected = new ArrayList<>();
		for (DisplayObject icon : timeBar.weatherLayer.children) {
			// The mirrored x of each left-to-right icon is width − x − iconWidth, e.g. x 100 → 672
			// − 100 − 24 = 548.
			if (icon.isVisible()) expected.add(icon.name + ":" + Math.round(24 * 28 - icon.getX() - icon.getWidth()));
		}
		// The flag is reset in finally so later tests lay out left to right even if validation
		// throws.
		Localizer.isRtl = true;
		try {
			// The layer is invalidated so the next validate lays it out again under the new
			// direction.
			timeBar.weatherLayer.invalidate();
			stage.validate();
		} finally {
			Localizer.isRtl = false;
		}
		List<String> shown = new ArrayList<>();
		for (DisplayObject icon : timeBar.weatherLayer.children) {
			if (icon.isVisible()) shown.add(icon.name + ":" + Math.round(icon.getX()));
		}
		assertTrue(expected.get(0).startsWith("icon_live:"));
		// The lists are compared in order, so the children must stay the same objects in the same
		// order across both layouts.
		assertEquals(expected, shown);
		stage.dispose();
		momentModel.dispose();
		location.dispose();
	}
}
