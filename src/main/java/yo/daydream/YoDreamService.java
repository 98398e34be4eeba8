/*
 * Android daydream that shows the app's stage. Once attached to a window and after the host has
 * loaded, it sets interactivity, fullscreen and brightness from DreamSettings, builds a
 * DreamController in the main_content layout, and passes dream start, dream stop and configuration
 * changes to it. After the splash signal it sets, on the controller's thread, a finish action and,
 * off TV, a landscape listener that starts MainActivity and ends the dream. Detaching sets a flag
 * that stops all later steps, removes the listeners and disposes the controller.
 */
package yo.daydream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.service.dreams.DreamService;
import android.widget.RelativeLayout;

import rs.lib.Debug;
import yo.lib.android.utils.DeviceInfo;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostController;

@SuppressLint("NewApi")
public class YoDreamService extends DreamService {
	private DreamController controller;
	/**
	 * Kept so that the launch listener is removed from the same dispatcher it was added to, even
	 * if the landscape changes later.
	 */
	private EventDispatcher launchCallback;
	private EventListener onContentReadyListener = new EventListener() {
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			onLaunchRequested();
		}
	};

	private EventListener onSplashListener = new EventListener() {
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			scheduleFinish();
		}
	};

	private EventListener onLaunchListener = new EventListener() {
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			// The work is posted twice, so the activity starts and the dream finishes only after
			// two queued main-thread runs.
			Platform.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run () {
					Platform.getInstance().mainThreadController.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							// NEW_TASK is required when starting an activity from a service
							// context rather than from an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(YoDreamService.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					});
				}
			});
		}
	};

	private EventListener onFinishListener = new EventListener () {
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event e) {
			finish();
		}
	};

	private boolean dreaming = false;
	private boolean detached = false;
	/**
	 * True once registerFinishCallback has run, which tells detach whether launchCallback holds
	 * the listener.
	 */
	private boolean finishCallbackSet = false;

	public YoDreamService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Setup waits until the host has loaded, and the window may detach before that happens,
		// which is why setUpDream checks detached.
		HostController.getInstance().runWhenLoaded(new Runnable() {
			@Override
			public void run () {
				setUpDream();
			}
		});

	}

	private void setUpDream() {
		if (detached) return;
		setInteractive(true);
		setFullscreen(DreamSettings.isFullscreen());
		// Night mode dims the screen by turning screen brightness off.
		setScreenBright(!DreamSettings.isNightMode());
		if (DeviceInfo.isTv) {
			Platform.getInstance().analytics.logEvent("tv_open_daydream", null);
		}

		setContentView(R.layout.daydream);
		controller = new DreamController(this);
		controller.setMode(2);
		controller.create();
		controller.contentReadySignal.add(onContentReadyListener);
		controller.splashSignal.add(onSplashListener);
		controller.finishSignal.add(onFinishListener);

		RelativeLayout view = (RelativeLayout)findViewById(R.id.main_content);
		controller.attachTo(view);

		// Dreaming may have started before this deferred setup ran, so the controller gets the
		// start call here instead.
		if (dreaming) {
			controller.onDreamStart();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		detached = true;
		// The controller is null when setup never ran, so there are no listeners to remove.
		if (controller == null) return;
		// Mirrors registerFinishCallback: the landscape listener was added only off TV and only
		// after that ran, to the info of the landscape shown then.
		if (finishCallbackSet && !DeviceInfo.isTv) {
			launchCallback.remove(onLaunchListener);
		}
		controller.contentReadySignal.remove(onContentReadyListener);
		controller.splashSignal.remove(onSplashListener);
		controller.finishSignal.remove(onFinishListener);
		controller.dispose();
		controller = null;
		super.onDetachedFromWindow();
	}

	public void scheduleFinish() {
		if (detached) {
			return;
		}
		// The detached check is repeated inside the task because the service may detach before the
		// posted task runs.
		controller.thread.post( new Runnable () {
			@Override
			public void run () {
				if (detached) {
					return;
				}
				registerFinishCallback();
			}}
		);
	}

	private void registerFinishCallback() {
		controller.getFinishAction().action = new Runnable() {
			@Override
			public void run () {
				// finish() is posted to the main thread rather than called from wherever the
				// finish action runs.
				Platform.getInstance().mainThreadController.post(new Runnable() {
					public void run() {finish();}
				});
			}
		};
		finishCallbackSet = true;
		if (!DeviceInfo.isTv) {
			launchCallback = controller.getStage().getLandscape().info.callback;
			launchCallback.add(onLaunchListener);
		}
	}

	private void onLaunchRequested() {

	}

	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();
		Debug.log("onDreamingStarted()");
		if (detached) return;
		dreaming = true;
		// A local copy is taken so the null check and the call use the same reference.
		DreamController current = controller;
		if (current != null) {
			current.onDreamStart();
		}
	}

	@Override
	public void onDreamingStopped()
	{
		Debug.log("onDreamingStopped()");
		if (detached) return;
		dreaming = false;
		DreamController current = controller;
		if (current != null) {
			current.onDreamStop();
		}
		super.onDreamingStopped();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (controller == null) {
			return;
		}
		if (detached) {
			return;
		}
		controller.onConfigChanged();
	}
}
