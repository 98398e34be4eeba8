/*
 * Tests the clock widget's rendered views against the replacement server. setUp starts that server
 * through HostTestSupport, sets metric units and keeps Robolectric's widget manager with its
 * shadow. A test saves the home location first, then addWidget creates the widget, sets its size
 * and loads the host, so the first render already knows both. The helpers read views from the
 * shadow's current rendering and poll with await until the shown values match. The "now" server
 * parameter and an opened main screen are shared state that tearDown clears.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.JsonParser;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import rs.lib.Platform;
import rs.lib.time.Time;
import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostController;
import yo.host.HostTestSupport;
import yo.host.model.options.OptionsManager;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WidgetSettingsActivity;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.server.StubServer;
import yo.widget.clock.ClockWidgetProvider;

/**
 * The clock widget as Android runs it: the provider declared in the manifest is asked to update
 * (Robolectric's app-widget manager), the host loads, and the widget shows the selected location
 * with the weather of the replacement server. Bergen (GMT+1) is home and selected.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
	/**
	 * Used both for the server's weather URL and for the saved home and Location objects.
	 */
	private static final String BERGEN = "gn:3161732";

	private StubServer server;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager widgets;
	/**
	 * Set by only one test; tearDown skips it when null.
	 */
	private ActivityController<MainActivity> mainScreen;

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		// Set before any host load, so the widget's temperature uses metric units and can be
		// compared with the °C value the helpers read.
		OptionsManager.getPreferences().edit().putString("unit_system", "metric").apply();
		manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		widgets = shadowOf(manager);
	}

	@After
	public void tearDown() throws Exception {
		if (mainScreen != null) mainScreen.pause().stop().destroy();
		YoServer.geti().getParams().remove("now");
		HostTestSupport.tearDown(server);
	}

	/** A clock widget of the size (dp), its views rendered once the host has loaded. */
	private int addWidget(int width, int height) throws Exception {
		int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_small_widget_layout);
		Bundle options = new Bundle();
		// Width is taken from the minimum and height from the maximum option, both in dp.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
		manager.updateAppWidgetOptions(id, options);
		// The host is loaded only after the size options exist, so its render uses them.
		HostTestSupport.load();
		return id;
	}

	private View view(int widgetId, int viewId) {
		// Reads the widget's latest rendered view, so repeated calls see new renderings;
		// findViewById gives null when that layout lacks the view.
		return widgets.getViewFor(widgetId).findViewById(viewId);
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getText().toString();
	}

	/** The current temperature (°C) the replacement server gives for Bergen. */
	private float serverTemperature() throws Exception {
		String now = YoServer.geti().getParams().get("now");
		// Passes "now" on when a test set it, so this request matches the time the app's own
		// downloads are asked for.
		URL url = new URL(server.baseUrl() + "weather/?request=current&location=" + BERGEN + (now == null ? "" : "&now=" + now));
		try (InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
			return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("weather").get("temperature").getAsFloat();
		}
	}

	/** Waits until the widget shows the temperature (°C). */
	private void awaitTemperature(final int id, final float expected) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String shown = text(id, R.id.temperature);
				// Empty text means not loaded yet; the 0.5 tolerance lets a rounded value match,
				// e.g. shown "7" against 7.3 differs by 0.3.
				return !shown.isEmpty() && Math.abs(Float.parseFloat(shown) - expected) <= 0.5f;
			}
		});
	}

	@Test
	public void showsTheLocationsTimeAndWeatherAndOpensTheMainScreenOnIt() throws Exception {
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		// 14:00 GMT is 15:00 in Bergen.
		YoServer.geti().getParams().put("now", "1970-01-01T14:00:00Z");
		// Set before the widget is added, so its first render already uses this colour.
		HostController.getInstance().getWidgetManager().getThemeSettings().textColor = 0xffffff00;
		int id = addWidget(300, 80);
		awaitTemperature(id, serverTemperature());

		assertEquals("Bergen", text(id, R.id.location));
		assertEquals(0xffffff00, ((TextView) view(id, R.id.location)).getCurrentTextColor());
		// 0.4 × 255 = 102 after rounding, the alpha expected with no saved theme.
		assertEquals(Math.round(0.4f * 255), ((ImageView) view(id, R.id.background)).getImageAlpha());
		// The zone comes from the "+01:00" offset saved with the home location.
		assertEquals("GMT+01:00", ((TextClock) view(id, R.id.time)).getTimeZone());
		TextClock date = (TextClock) view(id, R.id.date);
		assertEquals("GMT+01:00", date.getTimeZone());
		assertEquals(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"), date.getFormat24Hour().toString());
		// The shown text is passed as the message so a failure prints it.
		assertTrue(text(id, R.id.weather_icon), text(id, R.id.weather_icon).matches("shape_\\d+"));
		// Expects a number, one unit word and compass letters in brackets.
		assertTrue(text(id, R.id.wind), text(id, R.id.wind).matches("[\\d.-]+ \\S+ \\([NESW]+\\)"));

		// the weather changes (downloaded for 03:00 in Bergen): the widget follows
		YoServer.geti().getParams().put("now", "1970-01-01T02:00:00Z");
		Location bergen = new Location(HostController.getInstance().getModel().getLocationManager(), "test");
		bergen.setId(BERGEN);
		// A separate Location with the same id forces a fresh download; the widget must follow it
		// through the shared weather data.
		bergen.weather.current.reload(true);
		awaitTemperature(id, serverTemperature());

		// another location is chosen in the app meanwhile; the widget's location click still
		// opens the main screen on the widget's location
		HostController.getInstance().getModel().getLocationManager().selectLocation("gn:359792", false);
		view(id, R.id.location).performClick();
		Intent click = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
		// The main screen is built from the exact intent the click started, so its extras decide
		// which location opens.
		mainScreen = Robolectric.buildActivity(MainActivity.class, click).setup();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView name = mainScreen.get().findViewById(R.id.location_name);
				return name != null && "Bergen".equals(name.getText().toString());
			}
		});
	}

	/** Waits until the widget's location shows in the colour, on a background of the alpha. */
	private void awaitColours(final int id, final int textColor, final float alpha) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The location view is checked for null first because a rendering may lack it.
				return view(id, R.id.location) != null && ((TextView) view(id, R.id.location)).getCurrentTextColor() == textColor
						&& ((ImageView) view(id, R.id.background)).getImageAlpha() == Math.round(alpha * 255);
			}
		});
	}

	@Test
	public void theDarkPresetAndAPickedColourFromSettingsAreSavedAndTheWidgetsRenderedInThem() throws Exception {
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		// the light theme, saved by an earlier run, is read when the host starts
		OptionsManager.getPreferences().edit().putString("profile",
				"{\"widgetTheme\": {\"kind\": 0, \"textColor\": " + 0xff303030 + ", \"backgroundAlpha\": 0.6, \"iconTheme\": \"color\"}}").apply();
		final int id = addWidget(300, 80);
		awaitColours(id, 0xff303030, 0.6f);

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((PreferenceFragmentCompat) ((BaseActivity<?>) settings.get()).getFragment()).findPreference("widgets").performClick();
		ActivityController<WidgetSettingsActivity> screen = Robolectric.buildActivity(WidgetSettingsActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		screen.get().findViewById(R.id.dark_theme_item).performClick();
		screen.get().findViewById(R.id.text_color).performClick();
		// The colour-picker dialog fragment is only findable after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("color-picker-dialog")).getDialog();
		((ColorPickerView) picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_picker_view)).setColor(0xffff8800, true);
		// The positive button confirms the colour just set.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.pause().stop().destroy();
		settings.pause().stop().destroy();
		// The dark preset brings alpha 0.4 in place of the saved 0.6, while the picked colour
		// replaces the preset's.
		awaitColours(id, 0xffff8800, 0.4f);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The icon must still render after the theme change.
				return text(id, R.id.weather_icon).startsWith("shape_");
			}
		});

		// read back from the options file by the widgets of the next start
		OptionsManager.geti().load();
		WidgetManager restarted = new WidgetManager(RuntimeEnvironment.getApplication());
		restarted.start();
		// Kind 1 is the dark preset chosen above, against kind 0 in the saved light profile.
		assertEquals(1, restarted.getThemeSettings().kind);
		assertEquals(0xffff8800, restarted.getThemeSettings().textColor);
		assertEquals(0.4f, restarted.getThemeSettings().getBackgroundAlpha(), 0.001f);
	}

	@Test
	public void aTallWidgetShowsTheNextForecastIntervalsTheWidthHolds() throws Exception {
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		// A height of 250 dp gives the layout with a forecast row.
		final int id = addWidget(300, 250);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup forecast = (ViewGroup) view(id, R.id.forecast_container);
				return forecast.getChildCount() == 1 && ((ViewGroup) forecast.getChildAt(0)).getChildCount() > 0;
			}
		});
		ViewGroup items = (ViewGroup) ((ViewGroup) view(id, R.id.forecast_container)).getChildAt(0);
		// 300 dp hold 5 items of 56 dp, from the next hour on, in Bergen's time
		assertEquals(5, items.getChildCount());
		// Rounds the current time down to the hour and adds one hour, e.g. 05:20 → 06:00.
		long nextHour = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
		// Time.toLocal with 1 moves the GMT time into Bergen's offset of one hour.
		String time = Platform.getInstance().getTimeFormatter().formatTime(Time.toLocal(nextHour, 1), false, true);
		assertEquals(time, ((TextView) items.getChildAt(0).findViewById(R.id.time)).getText().toString());
		for (int i = 0; i < 5; i++) {
			View item = items.getChildAt(i);
			assertTrue(((TextView) item.findViewById(R.id.weather_icon)).getText().toString().matches("shape_\\d+"));
			assertTrue(!((TextView) item.findViewById(R.id.temperature)).getText().toString().isEmpty());
		}
		assertEquals("Bergen", text(id, R.id.location));
	}

	@Test
	public void aLocationWithoutInfoLeavesTheWidgetWithoutWeather() throws Exception {
		HostTestSupport.saveHome(BERGEN, "Bergen", "+01:00", null);
		final int id = addWidget(300, 250);
		// a location whose info was never downloaded is chosen; the widget follows at the next minute
		HostController.getInstance().getModel().getLocationManager().selectLocation("gn:359792", false);
		// The minute tick makes the widget update now rather than waiting.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both current and forecast entries must be cached for the new id before the
				// widget's state is checked.
				return WeatherManager.geti().getCache().getEntity(new WeatherRequest("gn:359792", "current", null), false) != null
						&& WeatherManager.geti().getCache().getEntity(new WeatherRequest("gn:359792", "forecast", null), false) != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The rendering for a location without info has no location view at all.
		assertNull(view(id, R.id.location));
		assertEquals(0, ((ViewGroup) view(id, R.id.forecast_items)).getChildCount());
	}
}
