// Stand-in for the renderer's alpha filter object: the alpha it is given applies to its target.
package rs.lib.display;

public class AlphaObject {
	private final DisplayObject myTarget;

	public AlphaObject(DisplayObject target) {
		myTarget = target;
	}

	public void setAlpha(float value) {
		myTarget.setAlpha(value);
	}
}
