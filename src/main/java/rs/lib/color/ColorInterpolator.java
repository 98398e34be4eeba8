package rs.lib.color;

/**
 * A colour as a function of a number, mixed linearly between keys (ascending); beyond the ends the
 * end colour holds.
 */
public class ColorInterpolator {
	private final float[] myKeys;
	private final int[] myColors;

	public ColorInterpolator(float[] keys, int[] colors) {
		myKeys = keys;
		myColors = colors;
	}

	public int get(float x) {
		int n = myKeys.length;
		// !(x > first) also sends NaN to the first colour.
		if (!(x > myKeys[0])) return myColors[0];
		for (int i = 1; i < n; i++) {
			if (x <= myKeys[i]) {
				// The ratio runs 0..1 within the span: keys 0 and 10 with x = 5 give 0.5.
				return ColorMath.mix(myColors[i - 1], myColors[i], (x - myKeys[i - 1]) / (myKeys[i] - myKeys[i - 1]));
			}
		}
		return myColors[n - 1];
	}
}
