package yo.lib.yogl.stage.landscape;

import rs.lib.geom.Vector2d;

/**
 * How a landscape picture is placed on the screen: its pan (pixels) and scale.
 */
public class LandscapeTransform {
	public Vector2d pan;
	/**
	 * The manifest reader reads a missing scale as 1.
	 */
	public float scale;
}
