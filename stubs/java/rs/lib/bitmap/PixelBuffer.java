// Stand-in for the renderer's pixel buffer (decoded pixels ready for a GL upload): only its size
// is kept.
package rs.lib.bitmap;

public class PixelBuffer {
	public final int width;
	public final int height;

	public PixelBuffer(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
