// Stand-in for the stage's thunder animation (lightning flashes over a thunderstorm). No lightning
// is animated here, so there is never a flash.
package yo.lib.yogl.stage.model;

public class ThunderModel {
	public boolean isFlash() {
		return false;
	}

	public float findFlashCoverAlpha() {
		return 0;
	}
}
