package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.await;

import android.widget.TextView;

import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import rs.lib.bitmap.BitmapManager;
import yo.app.R;
import yo.host.HostController;
import yo.host.model.location.LocationStore;
import yo.host.model.options.OptionsManager;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.server.StubServer;

/**
 * The main screen as the launcher shows it, with the host, the model and the replacement server.
 * Each test is a new process: the singletons made once per process are forgotten first.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static final String BERGEN = "gn:3161732";

	private StubServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = ModelTestSupport.startServer();
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
				new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		forget(BitmapManager.class, "instance");
		forget(Picasso.class, "singleton");
	}

	private static void forget(Class<?> type, String staticField) throws Exception {
		Field field = type.getDeclaredField(staticField);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) controller.pause().stop().destroy();
		server.stop();
		ModelTestSupport.restart();
		OptionsManager.geti().onChange.removeAll();
		OptionsManager.geti().onTaskLaunch.removeAll();
	}

	/** The current temperature (°C) the replacement server gives for the location. */
	private float serverTemperature(String id) throws Exception {
		URL url = new URL(server.baseUrl() + "weather/?request=current&location=" + id);
		try (InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
			return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("weather").get("temperature").getAsFloat();
		}
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void awaitText(final int id, final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(id).equals(text) && !text(R.id.temperature).isEmpty();
			}
		});
	}

	/** The shown temperature is the server's, rounded, in degrees Celsius. */
	private void assertCelsius(float expected) {
		String shown = text(R.id.temperature);
		assertTrue(shown, shown.endsWith("\u00B0C"));
		assertEquals(expected, Float.parseFloat(shown.substring(0, shown.length() - 2)), 0.5f);
	}

	@Test
	public void showsHomeAndItsWeatherInTheChosenUnitsThenTheSelectedLocation() throws Exception {
		// what an earlier run left: Oxford as home, the metric unit system
		LocationStore.setFixedHomeId("gn:2640729");
		LocationStore.setSelectedId(Location.ID_HOME);
		OptionsManager.getPreferences().edit().putString("unit_system", "metric").apply();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitText(R.id.location_name, "Oxford");
		assertCelsius(serverTemperature("gn:2640729"));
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
		assertEquals(BERGEN, HostController.getInstance().getModel().getLocationManager().getSelectedId());
	}
}
