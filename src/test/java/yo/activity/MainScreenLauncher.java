package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import yo.app.R;
import yo.host.HostController;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.server.StubServer;

/**
 * The start command (README): runs the app under Robolectric as Android starts it, against the
 * replacement server on 127.0.0.1, prints what the main screen shows and saves a picture of it.
 * Not a test (it asserts nothing, and plain `mvn test` does not pick up its name); run it with
 *   mvn -q test -Pstart [-Dstart.home=gn:3161732] [-Dstart.out=target/main-screen.png] [-Dstart.click=Location]
 * start.click names a main-screen button by its text or content description: it is clicked, the
 * screen it opens is started from its intent, and its visible texts and picture are given too.
 * The Application comes from the manifest, then the manifest's launcher activity. This is a first
 * start, so the home location is chosen as the location search would choose it: its info from
 * the server (Oxford's is built in), then the main screen's onLocationSelected(id, true).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenLauncher {

	@Test
	public void start() throws Exception {
		// The server stays up for the whole run and is stopped only after the activities are
		// destroyed.
		StubServer server = ModelTestSupport.startServer();
		System.out.println("Replacement server: " + server.baseUrl());

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent, not from a name here. The cast below
		// fails unless it is a MainActivity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		final MainActivity activity = (MainActivity) controller.get();
		// setup() creates, starts, resumes and shows the activity, but the fragment and its view
		// may come later, so this waits for them.
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getFragment() != null && activity.getFragment().getView() != null;
			}
		});

		String home = System.getProperty("start.home", "gn:2640729");
		// Info already in the collection is not downloaded again. Otherwise the download finishes
		// before the location is selected.
		if (LocationInfoCollection.geti().get(home) == null) {
			final LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(home),
					HostController.getInstance().getModel().getLocationManager());
			info.start();
			ModelTestSupport.await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return info.isFinished();
				}
			});
		}
		activity.getFragment().onLocationSelected(home, true);
		// An empty temperature means the weather is not shown yet.
		ModelTestSupport.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !text(activity, R.id.temperature).isEmpty();
			}
		});

		System.out.println("Main screen (" + launcher.getName() + "):");
		System.out.println("  location:    " + text(activity, R.id.location_name));
		System.out.println("  temperature: " + text(activity, R.id.temperature));
		System.out.println("  sky:         " + text(activity, R.id.sky));
		System.out.println("  wind:        " + text(activity, R.id.wind));
		System.out.println("  landscape:   " + text(activity, R.id.landscape_name));

		savePicture(activity, System.getProperty("start.out", "target/main-screen.png"));

		String click = System.getProperty("start.click");
		if (click != null) {
			// Searches the whole window depth first, and the first match wins.
			View button = find(activity.getWindow().getDecorView(), click);
			if (button == null) throw new IllegalArgumentException("No main-screen view shows \"" + click + "\"");
			button.performClick();
			// The click only records the intent it starts. The opened activity is then built from
			// that intent here.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
			ModelTestSupport.await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return true;
				}
			});
			// Runs the main looper's work due within the next second, so the opened screen settles
			// before its texts are read.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			System.out.println("\"" + click + "\" opened " + type.getName() + ":");
			printTexts(opened.get().getWindow().getDecorView());
			// Named after the opened activity's class and always under target/, whatever start.out
			// says.
			savePicture(opened.get(), "target/" + type.getSimpleName() + ".png");
			opened.pause().stop().destroy();
		}

		// Teardown order: the activities, then the server, then ModelTestSupport.restart() for
		// whatever runs next.
		controller.pause().stop().destroy();
		server.stop();
		ModelTestSupport.restart();
	}

	private static void savePicture(Activity activity, String file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap has the decor's laid-out size: w360dp-h640dp at xhdpi (2x) gives 720x1280 px.
		// Drawing needs the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File(file).getAbsoluteFile();
		// Creates any missing folders. PNG is lossless, so the quality value 100 has no effect.
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Picture: " + out + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** The view showing the text, or having it as content description. */
	private static View find(View view, String text) {
		// contentEquals compares against any CharSequence, styled text included.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		// A view without a content description is compared as the text "null".
		if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The texts of the views shown, in layout order. */
	private static void printTexts(View view) {
		// A hidden view hides its whole subtree. Empty texts are skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (!(view instanceof ViewGroup)) return;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}

	private static String text(Activity activity, int id) {
		// Throws if the id is not found or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
