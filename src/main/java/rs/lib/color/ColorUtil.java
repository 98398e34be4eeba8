/*
 * Converts between packed 0xRRGGBB ints and an Hsl with hue in degrees and saturation and
 * lightness in 0..1. Channels are rounded and clamped to 0..255.
 */
package rs.lib.color;

/**
 * Conversions between 0xRRGGBB colours and HSL.
 */
public class ColorUtil {
	public static void rgbToHsl(int color, Hsl hsl) {
		float r = ((color >> 16) & 0xFF) / 255f;
		float g = ((color >> 8) & 0xFF) / 255f;
		float b = (color & 0xFF) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float d = max - min;
		hsl.l = (max + min) / 2;
		// A grey has all channels equal, so it has no hue or saturation and both are set to 0;
		// e.g. 0x808080 gives l ≈ 0.502.
		if (d == 0) {
			hsl.h = 0;
			hsl.s = 0;
			return;
		}
		hsl.s = d / (1 - Math.abs(2 * hsl.l - 1));
		float h;
		if (max == r) h = ((g - b) / d) % 6;
		else if (max == g) h = (b - r) / d + 2;
		else h = (r - g) / d + 4;
		// When red is largest and g < b, h is negative; adding 360 brings it back into range, e.g.
		// 0xFF0080 gives -30.1 + 360 = 329.9.
		hsl.h = (h * 60 + 360) % 360;
	}

	public static int hslToRgb(Hsl hsl) {
		float c = (1 - Math.abs(2 * hsl.l - 1)) * hsl.s;
		float x = c * (1 - Math.abs((hsl.h / 60) % 2 - 1));
		float m = hsl.l - c / 2;
		float r, g, b;
		// The 60° sector decides which of r, g and b gets c, x or 0; e.g. h = 200 gives sector 3,
		// where blue is largest.
		int sector = (int) (hsl.h / 60) % 6;
		switch (sector) {
			case 0: r = c; g = x; b = 0; break;
			case 1: r = x; g = c; b = 0; break;
			case 2: r = 0; g = c; b = x; break;
			case 3: r = 0; g = x; b = c; break;
			case 4: r = x; g = 0; b = c; break;
			default: r = c; g = 0; b = x; break;
		}
		return channel(r + m) << 16 | channel(g + m) << 8 | channel(b + m);
	}

	private static int channel(float value) {
		return Math.max(0, Math.min(255, Math.round(value * 255)));
	}
}
