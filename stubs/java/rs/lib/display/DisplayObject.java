// Stand-in for the renderer's display object (a node of the GL display tree). It keeps the place,
// size, visibility, alpha and the tree links the project's code sets, and draws nothing.
package rs.lib.display;

import rs.lib.thread.ThreadControl;
import rs.lib.thread.ThreadManager;

public class DisplayObject {
	public String name;
	public DisplayContainer parent;
	public Stage stage;

	private final ThreadControl myThreadController = ThreadManager.getCurrent();
	private float myX;
	private float myY;
	protected float myWidth;
	protected float myHeight;
	private float myAlpha = 1;
	private boolean myVisible = true;
	private boolean myIsDisposed;

	public void dispose() {
		if (myIsDisposed) return;
		if (parent != null) parent.removeChild(this);
		doDispose();
		myIsDisposed = true;
	}

	protected void doDispose() {
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/** The thread the object lives on. */
	public ThreadControl getThreadController() {
		return myThreadController;
	}

	void setStage(Stage value) {
		if (stage == value) return;
		if (stage != null) doStageRemoved();
		stage = value;
		if (stage != null) doStageAdded();
	}

	protected void doStageAdded() {
	}

	protected void doStageRemoved() {
	}

	public float getX() {
		return myX;
	}

	public void setX(float value) {
		myX = value;
	}

	public float getY() {
		return myY;
	}

	public void setY(float value) {
		myY = value;
	}

	public float getWidth() {
		return myWidth;
	}

	public void setWidth(float value) {
		myWidth = value;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setHeight(float value) {
		myHeight = value;
	}

	public float getAlpha() {
		return myAlpha;
	}

	public void setAlpha(float value) {
		myAlpha = value;
	}

	public boolean isVisible() {
		return myVisible;
	}

	public void setVisible(boolean value) {
		myVisible = value;
	}
}
