// Stand-in for the renderer's native texture library (TextureUtil's pixel conversions), done in Java.
package rs.lib.gl;

public class TextureNatives {
	/** Packed ARGB ints to ints whose bytes, in memory order (little endian), are R, G, B, A. */
	public static void convert_argb_to_rgba(int[] value) {
		for (int i = 0; i < value.length; i++) {
			int c = value[i];
			value[i] = (c & 0xff00ff00) | ((c >> 16) & 0xff) | ((c & 0xff) << 16);
		}
	}

	public static void get_red_channel(int[] source, byte[] target) {
		for (int i = 0; i < source.length; i++) target[i] = (byte) (source[i] >> 16);
	}

	public static void get_alpha_channel(int[] source, byte[] target) {
		for (int i = 0; i < source.length; i++) target[i] = (byte) (source[i] >>> 24);
	}
}
