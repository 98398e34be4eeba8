// Stand-in for the renderer's landscape view (one picture of a landscape, e.g. its day or night
// photo): a display object of its own; nothing to preload unless a subclass says so.
package yo.lib.yogl.stage.landscape;

import rs.lib.display.DisplayContainer;
import rs.lib.task.Task;

public class LandscapeView {
	public String name;
	protected final Landscape myLandscape;

	private final DisplayContainer myDob = new DisplayContainer();
	private boolean myIsDisposed;

	public LandscapeView(Landscape landscape) {
		myLandscape = landscape;
	}

	public DisplayContainer getDob() {
		return myDob;
	}

	public DisplayContainer getParent() {
		return myDob.parent;
	}

	/** The task that loads what the view shows, or null when it is loaded. */
	public Task requestCompositePreloadTask() {
		return null;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public void dispose() {
		myIsDisposed = true;
		myDob.dispose();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
