package rs.lib.util;

public class MathUtil {
	/**
	 * Maps x from [x1, x2] onto [y1, y2] linearly; x outside the range gives the nearer end.
	 */
	public static float interpolate(float x, float x1, float x2, float y1, float y2) {
		// With x1 equal to x2, infinities clamp to an end but NaN passes through.
		float t = (x - x1) / (x2 - x1);
		if (t < 0) t = 0;
		if (t > 1) t = 1;
		return y1 + t * (y2 - y1);
	}
}
