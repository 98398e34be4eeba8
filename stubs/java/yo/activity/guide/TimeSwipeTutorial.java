// Stand-in for the renderer's time-swipe tutorial: a hand on the GL stage shows the user how to
// swipe the time. Here nothing is drawn; onTimeSwiped() is the user's swipe, which completes the
// tutorial. onFinish is dispatched when it ends.
package yo.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.Signal;

public class TimeSwipeTutorial {
	public final Signal<Event> onFinish = new Signal<>();

	private boolean myIsRunning;
	private boolean myIsComplete;

	public void start() {
		myIsRunning = true;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isComplete() {
		return myIsComplete;
	}

	/** The user swiped the time on the stage while the tutorial was shown. */
	public void onTimeSwiped() {
		if (!myIsRunning) return;
		myIsRunning = false;
		myIsComplete = true;
		onFinish.dispatch(new Event("finish"));
	}
}
