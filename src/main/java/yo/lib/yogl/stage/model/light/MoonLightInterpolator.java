package yo.lib.yogl.stage.model.light;

import rs.lib.color.ColorInterpolator;

/**
 * The colour of the moonlight by the moon's elevation (degrees): none below the horizon, a dim
 * blue when it is high.
 */
public class MoonLightInterpolator extends ColorInterpolator {
	public MoonLightInterpolator() {
		// The keys ascend with one colour each. Black from -2° down is no moonlight.
		super(new float[] {-2, 0, 30}, new int[] {0x000000, 0x141C30, 0x3C4A6E});
	}
}
