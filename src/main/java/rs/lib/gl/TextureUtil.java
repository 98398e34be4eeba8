/*
 * Reads an Android Bitmap as ARGB ints, then uses native routines either to reorder them in place
 * to RGBA or to copy one channel into one byte per pixel. The results are wrapped in tracked
 * buffers labelled by key. Those buffers wrap the arrays, so release leaves the arrays to the
 * garbage collector.
 */
package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.Debug;
import rs.lib.buffer.ByteManagedBuffer;
import rs.lib.buffer.IntManagedBuffer;

/*
 * Texture utility methods
 */
public class TextureUtil {
	static public void convert_argb_to_rgba (int[] value) {TextureNatives.convert_argb_to_rgba(value);}
	static public void get_red_channel(int[] source, byte[] target) {TextureNatives.get_red_channel(source, target);}
	static public void get_alpha_channel(int[] source, byte[] target) {TextureNatives.get_alpha_channel(source, target);}
	
	/**
	 * Channel ids for createChannelBuffer, where 1 selects alpha and 2 selects red.
	 */
	public static int CHANNEL_RED = 2;
	public static int CHANNEL_ALPHA = 1;
	
	static public int[] getPixels(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// Copies the whole bitmap row by row with stride w, so a 4x2 bitmap yields 8 ints.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}
	
	static public byte[] getRedChannel(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// One byte per pixel, so the output length matches the pixel count.
		byte[] out = new byte[w * h];
		
		get_red_channel(pixels, out);
		return out;
	}
	
	static public byte[] getAlphaChannel(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] out = new byte[w * h];
		
		get_alpha_channel(pixels, out);
		return out;
	}
	
	static public IntManagedBuffer createRgbaBuffer(Bitmap bitmap, String key) {
		int[] pixels = getPixels(bitmap);
		// Times the conversion in seconds and logs only beyond 0.5 s. For example, 1250 ms gives
		// dt 1.25, and the param is stored as "1.0" because Math.floor returns a double.
		long t1 = System.currentTimeMillis();
		convert_argb_to_rgba(pixels);
		long t2 = System.currentTimeMillis();
		float dt = (t2 - t1) / 1000.0f;
		if(dt > 0.500){
			Debug.log("convertARGB_8888toRGBA_8888(), width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ", " + dt + "s");
			Debug.setParam( "argb-rgba pause", "" + Math.floor(dt));
		}		
		
		return IntManagedBuffer.wrap(pixels, bitmap.getWidth(), bitmap.getHeight(), key);
	}
	
	static public ByteManagedBuffer createChannelBuffer(Bitmap bitmap, int channel, String key) {
		byte[] pixels;
		
		// Any id other than the two constants throws.
		if (channel == CHANNEL_ALPHA) {
			pixels = getAlphaChannel(bitmap);
		} else if (channel == CHANNEL_RED) {
			pixels = getRedChannel(bitmap);
		} else {
			throw new RuntimeException("Unexpected channel id=" + channel);
		}
		
		return ByteManagedBuffer.wrap(pixels, bitmap.getWidth(), bitmap.getHeight(), key);
	}
	

}
