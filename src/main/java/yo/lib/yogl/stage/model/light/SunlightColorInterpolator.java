package yo.lib.yogl.stage.model.light;

import rs.lib.color.ColorInterpolator;

/**
 * The colour of the daylight by the sun's elevation (degrees): night blue below the twilight,
 * orange at sunset, white from 20° up.
 */
public class SunlightColorInterpolator extends ColorInterpolator {
	public SunlightColorInterpolator() {
		// Seven ascending keys, one colour each, and the two arrays must stay aligned.
		super(new float[] {-18, -8, -3, 0, 4, 10, 20},
				new int[] {0x0A0F1E, 0x1E2846, 0x5A5078, 0xC86E50, 0xFFA064, 0xFFDCB4, 0xFFFFFF});
	}
}
