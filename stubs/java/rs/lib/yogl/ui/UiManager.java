// Stand-in for the renderer's UI manager: the screen density scale the UI is laid out with.
package rs.lib.yogl.ui;

public class UiManager {
	public final float dpiScale;

	public UiManager(float dpiScale) {
		this.dpiScale = dpiScale;
	}

	public void dispose() {
	}
}
