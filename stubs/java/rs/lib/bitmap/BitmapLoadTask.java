// Stand-in for the renderer's bitmap load task: decodes the image file's size on a background
// executor (pixels are not kept), scaled down by powers of two to fit maxSize; a file that does
// not decode leaves no pixel buffer.
package rs.lib.bitmap;

import android.graphics.BitmapFactory;

import rs.lib.task.AsyncTask;

public class BitmapLoadTask extends AsyncTask {
	private final String myPath;
	private final int myMaxSize;
	private volatile PixelBuffer myPixelBuffer;

	public BitmapLoadTask(String path, boolean isAsset, int maxSize) {
		myPath = path;
		myMaxSize = maxSize;
	}

	@Override
	protected void doRun() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(myPath, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) return;
		while (width > myMaxSize || height > myMaxSize) {
			width /= 2;
			height /= 2;
		}
		myPixelBuffer = new PixelBuffer(width, height);
	}

	public PixelBuffer getPixelBuffer() {
		return myPixelBuffer;
	}
}
