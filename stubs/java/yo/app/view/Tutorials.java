// Stand-in for the renderer's HUD tutorials: gesture tutorials the GL stage draws over the
// landscape from a texture atlas of their own. Here the atlas load is a task that finishes on a
// later pass of the thread's loop, and the time-swipe tutorial draws nothing.
package yo.app.view;

import rs.lib.task.Task;
import yo.activity.guide.TimeSwipeTutorial;

public class Tutorials {
	private final TimeSwipeTutorial myTimeSwipeTutorial = new TimeSwipeTutorial();

	public TimeSwipeTutorial getTimeSwipeTutorial() {
		return myTimeSwipeTutorial;
	}

	/** The load of the tutorials' texture atlas, not started. */
	public Task createAtlasTask() {
		return new Task() {
			@Override
			protected void doStart() {
				getThreadController().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isRunning()) done();
					}
				}, 0);
			}
		};
	}
}
