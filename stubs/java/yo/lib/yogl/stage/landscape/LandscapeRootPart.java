// Stand-in for the renderer's root part of a landscape: the container its views are shown in.
package yo.lib.yogl.stage.landscape;

import rs.lib.display.DisplayContainer;

public class LandscapeRootPart extends LandscapePart {
	private final DisplayContainer myContentContainer = new DisplayContainer();

	public DisplayContainer getContentContainer() {
		return myContentContainer;
	}

	public void add(LandscapeView view) {
		myContentContainer.addChild(view.getDob());
	}

	public void remove(LandscapeView view) {
		DisplayContainer parent = view.getParent();
		if (parent != null) parent.removeChild(view.getDob());
	}
}
