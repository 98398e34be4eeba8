package yo.lib.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import rs.lib.Platform;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.server.StubServer;

/**
 * Model tests run under Robolectric's paused main looper: the test thread is the main thread, and
 * work posted to it (task finishes, deferred saves) runs when the looper is idled. The replacement
 * server runs in-process on a free port; the servers' URL settings point at it.
 */
public class ModelTestSupport {
	public static StubServer startServer() throws IOException {
		// The platform needs the application before any server setting is used.
		Platform.init(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port; the URLs below are built from the one chosen.
		StubServer server = StubServer.start(0);
		YoServer.geti().locationServerUrl = server.baseUrl() + "location/";
		YoServer.geti().weatherServerUrl = server.baseUrl() + "weather/";
		ShowcaseWebClient.baseUrl = server.baseUrl() + "api/";
		LandscapeServer.appdataServerUrl = server.baseUrl() + "appdata/";
		return server;
	}

	/**
	 * Forgets the process-wide model state and its listeners, as a restart of the app does (files
	 * stay). Pending main-thread work runs first: Robolectric drops the looper's queue after a test,
	 * which would leave the singletons' deferred calls (e.g. WeatherCache's save) stuck as scheduled.
	 */
	public static void restart() throws Exception {
		// Several rounds with pauses: work finished on one thread can post more to the other, and
		// each round lets one more step of such a chain run.
		for (int i = 0; i < 5; i++) {
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return true;
				}
			});
			Thread.sleep(20);
		}
		// Closed so the next geti() opens it again from the files.
		OptionsDatabase.geti().close();
		LocationInfoCollection.geti().getMap().clear();
		LocationInfoCollection.geti().onInfoAdded.removeAll();
		LocationInfoCollection.geti().onInfoRemoved.removeAll();
		WeatherManager.geti().getCache().getData().clear();
		WeatherManager.geti().getCache().onWeatherChange.removeAll();
		WeatherManager.geti().onNewTask.removeAll();
	}

	/** Runs the main looper and waits for the IO thread until the condition holds (10 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Fails the test after 10 s instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Waits for an empty task on the IO executor, so IO work queued ahead of it has had
			// its turn before the looper runs what it posted.
			IOExecutor.geti().getExecutor().submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("condition not met in time");
	}
}
