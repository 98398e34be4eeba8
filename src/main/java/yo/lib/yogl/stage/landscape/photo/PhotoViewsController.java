/*
 * Chooses which landscape view is shown from the sun's elevation and cross-fades a night photo
 * view over the default photo view. A sky view is set on init, the default photo view once the
 * manifest loads, and each later light change calls updateView. That call preloads the night view
 * first, then starts a fade whose state (myFadingView, myFadeAlpha, myFadeDelay,
 * myTargetVisibility) is shared by setTargetVisibility, the ticker listener onFadeTick and
 * finishFade. A fade ends with the winning view attached to the root, the other view removed and
 * the fade display gone.
 */
package yo.lib.yogl.stage.landscape.photo;

import rs.lib.Debug;
import rs.lib.astro.SunMoonState;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.AlphaObject;
import rs.lib.display.DisplayContainer;
import rs.lib.display.FadeDisplay;
import rs.lib.display.Stage;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskQueue;
import rs.lib.util.MathUtil;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.LandscapeRootPart;
import yo.lib.yogl.stage.landscape.LandscapeView;
import yo.lib.yogl.stage.landscape.LandscapeViewInfo;
import yo.lib.yogl.stage.landscape.SkyLandscapeView;
import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * Controls currently active photo landscape view
 */
public class PhotoViewsController extends LandscapePart {
	// Sun elevation thresholds to switch between night and default views
	private static final double SUN_ELEVATION_DAY = 10;
	/**
	 * Below this elevation it is night; between this and SUN_ELEVATION_DAY the night view fades
	 * out, and the fade is slower the lower the sun is.
	 */
	private static final double SUN_ELEVATION_NIGHT = 1.5;
	/**
	 * Wait before the night view starts fading in, used only for manifests with entrance mode 0.
	 */
	private static final long NIGHT_ENTRANCE_DELAY_MS = 1000;
	private FadeDisplay myFadeDisplay;
	/**
	 * Non-null exactly while a fade runs, so other methods use it as the "fade in progress" flag.
	 */
	private LandscapeView myFadingView;
	private LandscapeView myDefaultView;
	private PhotoLandscapeView myNightView;
	private Task myNightViewLoadTask;
	/**
	 * Alpha change per elapsed millisecond, recomputed by updateView on each light update.
	 */
	private float myAlphaSpeedPerMs;

	/**
	 * Clears the task so a later updateView may request a new one; on success and while still
	 * attached it re-runs updateView so the night view can go on to fade in.
	 */
	private EventListener<Event> onNightViewPreloadFinish = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			Task task = ((TaskEvent)event).getTask();
			myNightViewLoadTask = null;
			if(!task.isSuccess()) {
				return;
			}
			if(!myIsAttached) {
				return;
			}
			updateView();
		}
	};
	
	private EventListener<Event> onFadeTick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			LandscapeRootPart root = getLandscape().getRootPart();
			AlphaObject fadeObject = myFadeDisplay.getAlphaObject();
			long dtMs = getStageModel().ticker.elapsedMs;
			// The delay is spent first, with no alpha change until it reaches zero; for example, a
			// 1000 ms delay with 16 ms ticks holds the fade for 63 ticks.
			if (myFadeDelay != 0) {
				myFadeDelay -= dtMs;
				if (myFadeDelay < 0) {
					myFadeDelay = 0;
				}
				return;
			}
			boolean done = false;
			if(myTargetVisibility) {
				// At 0.001 per ms a fade from 0 to 1 takes 1000 ms, and at 0.1 it takes 10 ms.
				myFadeAlpha += dtMs * myAlphaSpeedPerMs;
				if(myFadeAlpha > 1) {
					myFadeAlpha = 1;
					done = true;
					// The view's display object is moved out of the fade display before finishFade
					// empties that container, so the night view stays shown at full opacity.
					root.getContentContainer().addChild(myFadingView.getDob());
					root.remove(myDefaultView);
					setView(myFadingView);
				}
			}
			else {
				myFadeAlpha -= dtMs * myAlphaSpeedPerMs;
				if(myFadeAlpha < 0) {
					myFadeAlpha = 0;
					done = true;
					root.remove(myFadingView);
					setView(myDefaultView);
				}
			}
			Debug.log("myFadeAlpha="+myFadeAlpha);
			fadeObject.setAlpha(myFadeAlpha);
			if(done) {
				finishFade();
			}
		}
	};

	/**
	 * Carried over between fades, so a fade that reverses partway starts from the current alpha,
	 * not from 0 or 1.
	 */
	private boolean myTargetVisibility = false;

	private float myFadeAlpha = 0;

	private long myFadeDelay = 0;

	
	@Override
	protected void doInit() {
		Landscape landscape = getLandscape();
		setView(new SkyLandscapeView(landscape));
	}

	@Override
	protected void doDispose() {
		// The fade is cancelled before any view is disposed, so the tick listener stops touching
		// views that are about to be disposed.
		if(myFadingView != null) {
			Debug.log("myFadeTimer.stop(), 2");
			cancelFade();
		}
		if(myNightView != null) {
			if(!myNightView.isDisposed()) {
				myNightView.dispose();
			}
			myNightView = null;
		}
		if (myNightViewLoadTask != null) {
			myNightViewLoadTask.cancel();
			myNightViewLoadTask = null;
		}
		if(myDefaultView != null) {
			if(!myDefaultView.isDisposed()) {
				myDefaultView.dispose();
			}
			myDefaultView = null;
		}
	}
	
	/**
	 * Shows the default view at once and hands its preload task to the caller's queue; only a
	 * successful preload leads to the first updateView.
	 */
	void afterManifestLoad(TaskQueue parallelTasks) {
		Landscape landscape = getLandscape();
		LandscapeViewInfo info = landscape.info.getDefaultView();
		myDefaultView = new PhotoLandscapeView(landscape, info);
		myDefaultView.name = "default";
		final Task viewTask = myDefaultView.requestCompositePreloadTask();
		setView(myDefaultView);
		viewTask.onFinishSignal.add(new EventListener<Event>() {
			
			@Override
			public void onEvent(Event event) {
				if(!viewTask.isSuccess()) {
					return;
				}
				afterDefaultViewPreload();
			}
		});
		parallelTasks.add(viewTask);
	}
	
	private void afterDefaultViewPreload() {
		updateView();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Before afterManifestLoad there is no default view, and both updateView and
		// setTargetVisibility need it.
		if(myDefaultView == null) {
			return;
		}
		if(delta.all || delta.light) {
			updateView();
		}
	}
	
	private void updateView() {
		Landscape landscape = getLandscape();
		SunMoonState sunMoonState = getStageModel().getAstro().sunMoonState;
		double sunElevation = sunMoonState.sunPosition.elevation;
		Debug.log("Sun elevation="+sunElevation);
		// Maps elevation from the 1.5 to 10 range onto a speed between 0.001 and 0.01 alpha per
		// ms, so fades near night are slower.
		myAlphaSpeedPerMs = MathUtil.interpolate((float)sunElevation, (float)SUN_ELEVATION_NIGHT, (float)SUN_ELEVATION_DAY, 0.001f, 0.01f);
		// Above day level the speed jumps to 0.1, so a night view left over by day fades out in
		// about 10 ms.
		if(sunElevation > SUN_ELEVATION_DAY) {
			myAlphaSpeedPerMs = 0.1f;
		}
		boolean night = sunElevation < SUN_ELEVATION_NIGHT;
		Debug.log("night="+night);
		if(night) {
			LandscapeViewInfo info = landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT);
			if(info != null) {
				if(myNightView == null) {
					myNightView = new PhotoLandscapeView(landscape, info);
					myNightView.name = "night";
				}
				// A preload is already running, and its finish handler will call updateView again.
				if (myNightViewLoadTask != null) {
					return;
				}
				// A non-null task means the night view still has to load, so the default view
				// stays shown meanwhile; a null task lets the fade start at once.
				myNightViewLoadTask = myNightView.requestCompositePreloadTask();
				if (myNightViewLoadTask != null) {
					myNightViewLoadTask.onFinishSignal.add(onNightViewPreloadFinish);
					myNightViewLoadTask.start();
					setView(myDefaultView);
					return;
				}
				long delay = 0;
				// entrance mode 0 gets a delay before the night view fades in
				if(info.getManifest().getEntranceMode() == 0) {
					delay = NIGHT_ENTRANCE_DELAY_MS;
				}
				setTargetVisibility(myNightView, delay, true);
			}
		}
		else {
			if(myNightView != null) {
				setTargetVisibility(myNightView, 0, false);
			}
			else {
				setView(myDefaultView);
			}
		}
	}
	
	
	private void setTargetVisibility(LandscapeView view, long delay, boolean visibility) {
		Debug.log("setTargetVisibility(), visible="+visibility);
		if(myFadingView != null && myTargetVisibility == visibility) {
			return;
		}
		// With no fade running, nothing is done when the night view's attachment to the root
		// already matches the requested visibility.
		if(myFadingView == null && visibility == (myNightView.getParent() != null)) {
			return;
		}
		myFadeDelay = delay;
		myTargetVisibility = visibility;

		if(myDefaultView == view) {
			throw new IllegalStateException("Default fadingView fade is not supported");
		}
		if(myFadingView == null) {
			myFadingView = view;
			LandscapeRootPart root = getLandscape().getRootPart();
			// The default view has to sit in the root under the fading view; if it was missing,
			// the view is removed first so that re-adding it puts it above the default view.
			if(myDefaultView.getParent() == null) {
				Debug.log("setTargetVisibility(), before myDefaultView added");
				if(view.getParent() != null) {
					root.remove(view);
				}
				root.add(myDefaultView);
			}
			
			if (view.getParent() == null) {
				root.add(view);
			}

			Stage libStage = getLandscape().stage.libStage;
			myFadeDisplay = new FadeDisplay(libStage);
			
			
			root.getContentContainer().addChild(myFadeDisplay);
			if (view.getDob().isDisposed()) Debug.warn("fadingView is disposed");
			if (view.getDob().getThreadController() == null) Debug.warn("fadingView thread-controller is null");			
			myFadeDisplay.getContainer().addChild(view.getDob());
			// The fade starts from myFadeAlpha, which is 0 after a completed fade-out and 1 after
			// a completed fade-in.
			myFadeDisplay.getAlphaObject().setAlpha(myFadeAlpha);
			
			getStageModel().ticker.tickSignal.add(onFadeTick);
		}
		else if(myFadingView != view) {
			// Only one view can fade at a time, so a request for another view during a fade is
			// rejected.
			throw new IllegalStateException("myFadingView is not null");
		}
	}
	
	/**
	 * Besides ending the fade, removes the night view from the root so that an interrupted fade
	 * leaves no partly faded view behind.
	 */
	private void cancelFade() {
		Debug.log("cancelFade()");
		finishFade();
		LandscapeRootPart root = getLandscape().getRootPart();
		root.remove(myNightView);
	}
	
	/**
	 * Empties and detaches the fade display and unsubscribes the tick listener; clearing
	 * myFadingView marks that no fade is running.
	 */
	private void finishFade() {
		Debug.log("finishFade()");
		DisplayContainer parent = myFadeDisplay.parent;
		if(!myFadeDisplay.isDisposed()) {
			myFadeDisplay.getContainer().removeChildren();
			parent.removeChild(myFadeDisplay);
		}
		myFadeDisplay = null;
		myFadingView = null;
		getStageModel().ticker.tickSignal.remove(onFadeTick);
	}

	/**
	 * Skips the landscape call when the view is already current, because the tick and updateView
	 * paths request the same view repeatedly.
	 */
	private void setView(LandscapeView view) {
		LandscapeView currentView = myLandscape.getView();
		if(currentView == view) {
			return;
		}
		Debug.log("setView(), currentView="+currentView+", view="+view);
		myLandscape.setView(view);
	}
	
}
