package yo.lib.yogl.stage.model.light;

import rs.lib.util.MathUtil;

/**
 * The brightness (0..1) of an overcast cloud sheet by the sun's elevation (degrees).
 */
public class OvercastSheetBrightnessInterpolator {
	private static final float[] KEYS = {-12, -4, 0, 10, 25};
	private static final float[] VALUES = {0.08f, 0.25f, 0.45f, 0.85f, 1f};

	public float get(float elevation) {
		// i starts at 1 so that KEYS[i - 1] is valid. Elevations outside the keys fall into the
		// first or last segment.
		int i = 1;
		while (i < KEYS.length - 1 && elevation > KEYS[i]) i++;
		return MathUtil.interpolate(elevation, KEYS[i - 1], KEYS[i], VALUES[i - 1], VALUES[i]);
	}
}
