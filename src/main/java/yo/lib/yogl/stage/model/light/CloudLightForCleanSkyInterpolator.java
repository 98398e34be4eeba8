package yo.lib.yogl.stage.model.light;

import rs.lib.color.ColorInterpolator;

/**
 * The light on the clouds of a sky that is not overcast, by the sun's elevation (degrees): dark at
 * night, pink at sunset, white by day.
 */
public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {
	public CloudLightForCleanSkyInterpolator() {
		// The keys ascend and pair one-to-one with the colours, so both arrays must keep the same
		// length.
		super(new float[] {-12, -4, 0, 5, 15}, new int[] {0x1E2437, 0x55506E, 0xE08C78, 0xFFC8A0, 0xFFFFFF});
	}
}
