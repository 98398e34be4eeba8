package yo.activity.guide;

import android.os.Bundle;

import rs.lib.Debug2;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Require;
import rs.lib.util.Timer;

import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;

/**
 * Shows the time-swipe tutorial after 5 seconds, or immediately, and finishes once the option
 * marking it done is set. Only one instance may exist at a time.
 */
public class TimeSwipeGuide extends BaseTutorialGuide {
	private Timer timer;
	private boolean tutorialStarted;
	private static TimeSwipeGuide instance;
	private Exception disposeException = null;

	public boolean showImmediately = false;

	public TimeSwipeGuide(GuideHost host) {
		super(host);
		Debug2.log("TimeSwipeGuide()");
		timer = new Timer(5000, 1);
		timer.onTick.add(timerListener);
		// A second live instance is a hard error; the log buffer is attached to help trace it.
		if (instance != null) throw new IllegalStateException("ourInstance is not null, log...\n" + Debug2.getLog());
		instance = this;
	}

	@Override
	protected void doDispose() {
		Debug2.log("TimeSwipeGuide.doDispose()");
		instance = null;
		if (disposeException != null) throw new RuntimeException("second dispose\nlastDisposeException...\n" + Require.getStackTrace(disposeException));
		timer.stop();
		timer.onTick.remove(timerListener);
		timer = null;
		if (tutorialStarted) getAppInstance().getTutorials().getTimeSwipeTutorial().onFinish.remove(swipeCompleteListener);
		disposeException = new Exception();
	}

	@Override
	protected void doStart() {
		Debug2.log("TimeSwipeGuide.doStart()");
		
		Bundle b = new Bundle();
		Platform.getInstance().analytics.logEvent("tutorial_begin", b);

		OptionsManager.geti().onChange.add(settingsChangeListener);

		// The timer is not started if the guide already finished during construction or earlier
		// steps.
		if (showImmediately) {
			showTutorial();
		} else {
			if (!finished) {
				timer.start();
			}
		}
	}

	@Override
	protected void doFinish() {
		Debug2.log("TimeSwipeGuide.doFinish()");

		Bundle b = new Bundle();
		Platform.getInstance().analytics.logEvent("tutorial_complete", b);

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
		// Once the tutorial has started, resuming must not restart the timer and show it again.
		if (tutorialStarted) {
			return;
		}
		timer.reset();
		timer.start();
	}
	
	private void showTutorial() {
		tutorialStarted = true;
		if (host.getActivity().getApp().tutorialAtlasTask == null) throw new RuntimeException("myApp.tutorialAtlasTask is null");
		getAppInstance().thread.post(new Runnable() {
			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}

				TimeSwipeTutorial tt = getAppInstance().getTutorials().getTimeSwipeTutorial();
				tt.onFinish.add(swipeCompleteListener);
				tt.start();
			}
		});
	}
	
	private EventListener swipeCompleteListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			TimeSwipeTutorial tt = getAppInstance().getTutorials().getTimeSwipeTutorial();
			Debug2.log("onTimeSwipeTutorialFinish(), complete=" + tt.isComplete());
			// An unfinished or aborted tutorial leaves the done flag unset, so the guide keeps
			// running.
			if (!tt.isComplete()) return;
			Platform.getInstance().mainThread.post(new Runnable() {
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
            // Setting the done flag fires this listener, which finishes the guide while it is
            // running.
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
			showTutorial();
		}
	};
}
