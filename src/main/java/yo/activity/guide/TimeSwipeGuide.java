/*
 * Runs the time-swipe tutorial, either at once or when a timer ticks, and stops it with pause and
 * restarts it on resume until the tutorial has begun. Only one instance may exist at a time,
 * enforced through a static field that dispose clears. A tutorial that finishes complete sets the
 * done option on the main thread and applies options. The options-change listener, registered from
 * start to finish, finishes the guide whenever it sees that flag while running.
 */
package yo.activity.guide;

import android.os.Bundle;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Require;
import rs.lib.util.Timer;

import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;

public class TimeSwipeGuide extends BaseTutorialGuide {
	private Timer timer;
	private boolean tutorialStarted;
	/**
	 * Set by the constructor and cleared in doDispose. Building a second guide while one exists
	 * throws.
	 */
	private static TimeSwipeGuide instance;
	/**
	 * Stack of the first dispose. A second dispose throws and includes it.
	 */
	private Exception disposeException = null;

	public boolean showImmediately = false;

	public TimeSwipeGuide(GuideHost host) {
		super(host);
		Debug.log("TimeSwipeGuide()");
		timer = new Timer(5000, 1);
		timer.onTick.add(timerListener);
		if (instance != null) throw new IllegalStateException("ourInstance is not null, log...\n" + Debug.getLog());
		instance = this;
	}

	@Override
	protected void doDispose() {
		Debug.log("TimeSwipeGuide.doDispose()");
		// Cleared before the double-dispose check, so a new guide can still be built after that
		// exception.
		instance = null;
		if (disposeException != null) throw new RuntimeException("second dispose\nlastDisposeException...\n" + Require.stackTrace(disposeException));
		timer.stop();
		timer.onTick.remove(timerListener);
		timer = null;
		// The finish listener is only added once the tutorial has been started.
		if (tutorialStarted) getApp().getTutorials().getTimeSwipeTutorial().onFinish.remove(swipeCompleteListener);
		disposeException = new Exception();
	}

	@Override
	protected void doStart() {
		Debug.log("TimeSwipeGuide.doStart()");
		
		Platform.getInstance().analytics.logEvent("tutorial_begin", new Bundle());

		OptionsManager.geti().onChange.add(settingsChangeListener);

		if (showImmediately) {
			showTutorial();
		} else {
			// A guide that is already finished does not start the timer.
			if (!finished) {
				timer.start();
			}
		}
	}

	@Override
	protected void doFinish() {
		Debug.log("TimeSwipeGuide.doFinish()");

		Platform.getInstance().analytics.logEvent("tutorial_complete", new Bundle());

		OptionsManager.geti().onChange.remove(settingsChangeListener);

		// finish() disposes the guide first, which drops the timer
		if (timer != null) timer.stop();
	}

	@Override
	protected void doPause() {
		timer.stop();
	}

	@Override
	protected void doResume() {
		// Once the tutorial has begun, resuming does not restart the timer, which would show it
		// again. Otherwise the countdown starts over from zero.
		if (tutorialStarted) {
			return;
		}
		timer.reset();
		timer.start();
	}
	
	private void showTutorial() {
		tutorialStarted = true;
		// The tutorial needs its atlas task, so it fails immediately rather than on the app
		// thread.
		if (host.getFragment().getApp().tutorialAtlasTask == null) throw new RuntimeException("myApp.tutorialAtlasTask is null");
		getApp().thread.post(new Runnable() {
			@Override
			public void run() {
				// The guide may be disposed before this posted task runs, and then no finish
				// listener is added.
				if (isDisposed()) {
					return;
				}

				TimeSwipeTutorial tutorial = getApp().getTutorials().getTimeSwipeTutorial();
				tutorial.onFinish.add(swipeCompleteListener);
				tutorial.start();
			}
		});
	}
	
	private EventListener swipeCompleteListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			TimeSwipeTutorial tutorial = getApp().getTutorials().getTimeSwipeTutorial();
			Debug.log("onTimeSwipeTutorialFinish(), complete=" + tutorial.isComplete());
			// A tutorial that ends without completing leaves the done flag unset.
			if (!tutorial.isComplete()) return;
			Platform.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					GeneralOptions.setTimeSwipeTutorialDone(true);
					OptionsManager.geti().apply();
				}
			});
		}
	};

    private EventListener settingsChangeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event event) {
            // The running check keeps finish() from being called on a guide that is not running.
            if (GeneralOptions.isTimeSwipeTutorialDone() && running)
                finish();
        }
    };

	private final EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			// Each timer tick shows the tutorial.
			showTutorial();
		}
	};
}
