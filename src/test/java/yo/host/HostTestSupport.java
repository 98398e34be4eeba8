package yo.host;

import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import rs.lib.bitmap.BitmapManager;
import rs.lib.log.LogService;
import yo.host.model.location.LocationStore;
import yo.host.model.options.OptionsManager;
import yo.host.worker.RainCheckWorker;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.database.EntityTypeConverter;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.repository.YoRepository;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.server.StubServer;

/**
 * The host as Android starts it, for the tests of the background work: the replacement server,
 * WorkManager's test instance, a saved home and the host's loading. Each test is a new process:
 * the singletons made once per process are forgotten first, and its state after it.
 */
public class HostTestSupport {
	/**
	 * Order matters. The database an earlier test left is closed before the repository is made,
	 * and WorkManager's test instance is ready before the host can enqueue work.
	 */
	public static StubServer setUp() throws Exception {
		StubServer server = ModelTestSupport.startServer();
		// no Google Play services here: the analytics SDK would wait for ever on a bound ad-id
		// service, one AsyncTask pool thread per host start, until AsyncTasks no longer run
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// a database an earlier test left open is that test's file (the host's repository took it)
		OptionsDatabase.geti().close();
		// After the close, so the repository holds this test's database.
		YoRepository.init();
		// With SynchronousExecutor, enqueued work runs on the caller's thread when it is enqueued,
		// so tests need not wait for WorkManager.
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
				new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		// The static instances are set to null, so the next use makes new ones. A Picasso
		// singleton left over would keep the earlier test's context.
		forget(BitmapManager.class, "instance");
		forget(Picasso.class, "singleton");
		forget(LandscapeInfoCollection.class, "instance");
		// A static flag an earlier test may have left set; reset so a rain check can start.
		RainCheckWorker.running = false;
		return server;
	}

	/**
	 * Listeners on the singletons are removed so they do not hold this test's objects into the
	 * next one.
	 */
	public static void tearDown(StubServer server) throws Exception {
		server.stop();
		ModelTestSupport.restart();
		OptionsManager.geti().onChange.removeAll();
		OptionsManager.geti().onTaskLaunch.removeAll();
		LogService.getInstance().getDispatcher().removeAll();
	}

	/**
	 * Reads a static field, private ones included through setAccessible, and sets it to null. A
	 * field of that name missing from the type throws NoSuchFieldException.
	 */
	private static void forget(Class<?> type, String staticField) throws Exception {
		Field field = type.getDeclaredField(staticField);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** A location saved by an earlier run (at its place in the replacement server's data) and chosen as home (selected). */
	public static void saveHome(String id, String name, String timeZone, String landscape) throws IOException {
		// Stays null when the id is not in the file, and place.get below then throws a
		// NullPointerException.
		JsonObject place = null;
		try (Reader reader = new FileReader("stubs/server/data/locations.json")) {
			for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("locations")) {
				// The file's ids lack the "gn:" prefix. If an id occurs twice, the last match
				// wins.
				if (id.equals("gn:" + e.getAsJsonObject().get("id").getAsString())) place = e.getAsJsonObject();
			}
		}
		LocationEntity entity = new LocationEntity();
		entity.locationId = id;
		// A null landscape leaves the key out of the JSON altogether.
		entity.locationInfo = EntityTypeConverter.locationInfoFromString("{" + (landscape == null ? "" : "\"landscape\": \"" + landscape + "\", ")
				+ "\"server\": {\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"e_time_zone\": \"" + timeZone
				+ "\", \"latitude\": \"" + place.get("lat") + "\", \"longitude\": \"" + place.get("lon") + "\"}}");
		OptionsDatabase.geti().locationDao().insertAll(entity);
		// Closed so the host opens the database itself and reads the new row.
		OptionsDatabase.geti().close();
		LocationStore.setFixedHomeId(id);
		// The home alias, not the id, is selected.
		LocationStore.setSelectedId(Location.ID_HOME);
	}

	/**
	 * Waits until the host is loaded. Unlike HostStartTest's helper, it accepts a runnable run at
	 * once, so it also serves a host already loaded.
	 */
	public static HostController load() throws Exception {
		final HostController host = HostController.getInstance();
		final boolean[] loaded = new boolean[1];
		host.runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				loaded[0] = true;
			}
		});
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded[0];
			}
		});
		return host;
	}

	/** The pending job of the scheduler with the id, or null. */
	public static JobInfo findJob(int id) {
		for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
			if (job.getId() == id) return job;
		}
		return null;
	}

	/** What the system gives a job service for a job. */
	public static JobParameters parameters(int jobId, PersistableBundle extras) {
		// JobParameters has no public constructor. The argument types must match, in order, the
		// constructor of the SDK level the tests run on, or callConstructor fails. Only the job id
		// and extras carry values.
		return ReflectionHelpers.callConstructor(JobParameters.class,
				ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
				ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, extras),
				ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
				ClassParameter.from(Network.class, null));
	}
}
