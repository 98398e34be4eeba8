package rs.lib.color;

/**
 * Arithmetic on 0xRRGGBB colours.
 */
public class ColorMath {
	/** Perceived brightness, 0 (black) to 1 (white). */
	public static float luminance(int color) {
		// Weights sum to 1, so white gives 1 and pure green gives 0.587.
		return (0.299f * ((color >> 16) & 0xFF) + 0.587f * ((color >> 8) & 0xFF) + 0.114f * (color & 0xFF)) / 255f;
	}

	/** From a (ratio 0) to b (ratio 1), channel by channel. */
	public static int mix(int a, int b, float ratio) {
		int result = 0;
		// Shifts 0, 8 and 16 cover blue, green and red; bits above 24 come out as 0.
		for (int shift = 0; shift <= 16; shift += 8) {
			float ca = (a >> shift) & 0xFF;
			float cb = (b >> shift) & 0xFF;
			result |= channel(ca + (cb - ca) * ratio) << shift;
		}
		return result;
	}

	/** The colour with every channel scaled by brightness (0 gives black, 1 the colour itself). */
	public static int withBrightness(int color, float brightness) {
		return mix(0, color, brightness);
	}

	/** overColor laid over color with the given alpha. */
	public static int blend(int color, float alpha, int overColor) {
		return mix(color, overColor, alpha);
	}

	private static int channel(float value) {
		// Clamps so ratios outside 0..1 can't spill into the next channel.
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
