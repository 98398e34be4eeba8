// Stand-in for the renderer's layout container: a display container that lays out its children in
// doLayout() when it has been invalidated, at the next validate() (the frame before drawing).
package rs.lib.yogl.display;

import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;

public class LayoutContainer extends DisplayContainer {
	private boolean myIsValid;

	public void invalidate() {
		myIsValid = false;
	}

	/** Invalidates this container and every layout container under it. */
	public void invalidateAll() {
		invalidate();
		for (DisplayObject child : children) {
			if (child instanceof LayoutContainer) ((LayoutContainer) child).invalidateAll();
		}
	}

	public void validate() {
		if (!myIsValid && stage != null) {
			myIsValid = true;
			doLayout();
		}
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (child instanceof LayoutContainer) ((LayoutContainer) child).validate();
		}
	}

	protected void doLayout() {
	}

	@Override
	public void setWidth(float value) {
		if (getWidth() == value) return;
		super.setWidth(value);
		invalidate();
	}

	@Override
	public void setHeight(float value) {
		if (getHeight() == value) return;
		super.setHeight(value);
		invalidate();
	}
}
