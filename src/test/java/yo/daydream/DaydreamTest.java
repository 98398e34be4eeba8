/*
 * Runs the daydream under Robolectric. DreamSettingsActivity saves the sound, full-screen and
 * night-mode options; YoDreamService is bound and attached as the system does it; SettingsActivity
 * leads into the system dream settings; and DreamTestActivity is checked too. Activities opened
 * through start() are recorded in screens, and tearDown destroys them in reverse before tearing
 * down the server. attach() stands in for the system dream manager with a proxy that captures the
 * intent for the dream activity, then starts that activity so the dream gets its window.
 */
package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import yo.activity.MainActivity;
import yo.app.AppInstance;
import yo.app.R;
import yo.host.HostTestSupport;
import yo.host.model.location.LocationStore;
import yo.host.model.options.OptionsManager;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.Location;
import yo.server.StubServer;

/**
 * The daydream as the system runs it (bound, attached to its window through the dream activity),
 * its settings as the system and the app's settings open them, and its preview activity, with the
 * host and the replacement server; Oxford (landscape "Village") is the selected location.
 */
@RunWith(RobolectricTestRunner.class)
public class DaydreamTest {
	private StubServer server;
	/**
	 * Kept in start order; the reverse teardown destroys launched activities before the ones that
	 * launched them.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = HostTestSupport.setUp();
		LocationStore.setFixedHomeId("gn:2640729");
		LocationStore.setSelectedId(Location.ID_HOME);
		// Loads the host only after Oxford is fixed as home and selected, so every test sees that
		// location.
		HostTestSupport.load();
	}

	@After
	public void tearDown() throws Exception {
		for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
		HostTestSupport.tearDown(server);
	}

	private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static <P extends Preference> P find(Activity screen, String key) {
		// The activity must be a BaseActivity whose fragment is a PreferenceFragmentCompat. A
		// missing key gives null, which the first test relies on, and a wrong P fails with
		// ClassCastException at the caller.
		return (P) ((PreferenceFragmentCompat) ((BaseActivity<?>) screen).getFragment()).findPreference(key);
	}

	private static void awaitReady(final AppInstance app) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls until the app controller reports ready.
				return app.isReady();
			}
		});
	}

	/** The system binds the dream and attaches it: the dream's window is its dream activity's. */
	private ActivityController<DreamActivity> attach(YoDreamService dream) throws Exception {
		// A one-element holder, so the anonymous handler can hand the captured intent back.
		final Intent[] started = new Intent[1];
		// Replaces the dream's mDreamManager field by reflection; the proxy records only
		// startDreamActivity and returns null for every call.
		ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IDreamManager.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("startDreamActivity")) started[0] = (Intent) args[0];
						return null;
					}
				}));
		// Wraps the binder from onBind as IDreamService and calls attach with a fresh token and a
		// callback that does nothing, as the system's binding would.
		IDreamService.Stub.asInterface(dream.onBind(new Intent())).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
			@Override
			public void sendResult(Bundle data) {
			}
		});
		// Runs pending main-looper work so the attach has reached the dream manager before
		// started[0] is read.
		shadowOf(Looper.getMainLooper()).idle();
		return start(DreamActivity.class, started[0]);
	}

	@Test
	public void dreamSettingsAreSavedAndTheNextDreamShowsTheLandscapeWithThem() throws Exception {
		// opened by the system's daydream settings: no "set as daydream"
		ActivityController<DreamSettingsActivity> settings = start(DreamSettingsActivity.class, null);
		// Opened without the inApp extra, the screen has no "set as daydream" entry.
		assertNull(find(settings.get(), "set_as_daydream"));
		((SoundPreference) find(settings.get(), "sound")).setVolume(30);
		((TwoStatePreference) find(settings.get(), "full_screen")).setChecked(true);
		((TwoStatePreference) find(settings.get(), "night_mode")).setChecked(true);
		// Pausing the screen before the reload means the values set above are read back from
		// storage, not from memory.
		settings.pause();
		// read back from the options file, as after a restart
		OptionsManager.geti().load();

		YoDreamService dream = Robolectric.buildService(YoDreamService.class).create().get();
		ActivityController<DreamActivity> window = attach(dream);
		// Reads the dream's private controller by reflection; the end of the test checks that it
		// is cleared.
		DreamController controller = ReflectionHelpers.getField(dream, "controller");
		awaitReady(controller);
		assertTrue(dream.isFullscreen());
		// With night mode on, the dream must not keep the screen bright.
		assertFalse(dream.isScreenBright());
		assertTrue(dream.isInteractive());
		// A volume of 30 on the preference becomes 0.3 in the sound controller.
		assertEquals(0.3f, controller.getSoundController().getVolume(), 0.001f);
		View stageView = ((ViewGroup) dream.findViewById(R.id.main_content)).getChildAt(0);
		assertSame(controller.screen, stageView);
		assertEquals("Village", controller.getStage().getLandscape().info.getManifest().getName());
		assertTrue(controller.screen.getOptions().isEnabled());

		// Destroying the dream activity must clear the controller and disable its options; the
		// window is taken out of screens so tearDown does not destroy it twice.
		window.pause().stop().destroy();
		screens.remove(window);
		assertNull(ReflectionHelpers.getField(dream, "controller"));
		assertFalse(controller.screen.getOptions().isEnabled());
	}

	@Test
	public void setAsDaydreamFromSettingsReachesTheMainScreen() throws Exception {
		ActivityController<MainActivity> main = start(MainActivity.class, null);
		// The settings screen is opened for a result with SETTINGS_REQUEST, so its result later
		// returns to MainActivity.
		main.get().startActivityForResult(new Intent(main.get(), SettingsActivity.class), MainActivity.SETTINGS_REQUEST);
		// peek leaves the intent queued, so getNextStartedActivity below can still take it to
		// deliver the result.
		ActivityController<SettingsActivity> settings = start(SettingsActivity.class, shadowOf(main.get()).peekNextStartedActivity());
		find(settings.get(), "dream").performClick();
		Intent intent = shadowOf(settings.get()).peekNextStartedActivity();
		// The app's settings mark this launch with inApp, which shows the "set as daydream" entry.
		assertTrue(intent.getBooleanExtra("inApp", false));
		ActivityController<DreamSettingsActivityForApp> dream = start(DreamSettingsActivityForApp.class, intent);

		find(dream.get(), "set_as_daydream").performClick();
		assertTrue(dream.get().isFinishing());
		// Passes the dream settings' result code back to the settings screen as if the dream
		// screen had returned.
		shadowOf(settings.get()).receiveResult(shadowOf(settings.get()).getNextStartedActivity(), shadowOf(dream.get()).getResultCode(), null);
		assertTrue(settings.get().isFinishing());
		// The settings screen finishes and passes on result code 6.
		assertEquals(6, shadowOf(settings.get()).getResultCode());
		// When MainActivity gets result 6, it must open the system's dream settings.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivity(), 6, null);
		assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void testActivityShowsTheStage() throws Exception {
		ActivityController<DreamTestActivity> activity = start(DreamTestActivity.class, null);
		AppInstance app = ReflectionHelpers.getField(activity.get(), "appController");
		awaitReady(app);
		ViewGroup content = activity.get().findViewById(R.id.main_content);
		// The stage view must be the last child of main_content, above anything added before it.
		assertSame(app.screen, content.getChildAt(content.getChildCount() - 1));
		assertEquals("Village", app.getStage().getLandscape().info.getManifest().getName());
		assertEquals(View.GONE, activity.get().findViewById(R.id.splash_view).getVisibility());
		// The test activity hides both the splash view and the action bar.
		assertFalse(((AppCompatActivity) activity.get()).getSupportActionBar().isShowing());
	}
}
