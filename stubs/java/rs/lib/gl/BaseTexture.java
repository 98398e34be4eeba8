// Stand-in for the renderer's texture: keeps the pixel buffer it is given (no GL upload); its
// loadTaskBuilder makes the task that loads the pixels.
package rs.lib.gl;

import rs.lib.bitmap.PixelBuffer;

public class BaseTexture {
	public TextureTask.TaskBuilder loadTaskBuilder;

	private final TextureManager myTextureManager;
	private PixelBuffer myPixelBuffer;
	private boolean myIsDisposed;

	public BaseTexture(TextureManager textureManager) {
		myTextureManager = textureManager;
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}

	public void setPixelBuffer(PixelBuffer buffer, String path, boolean isOwner) {
		myPixelBuffer = buffer;
	}

	public PixelBuffer getPixelBuffer() {
		return myPixelBuffer;
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		myPixelBuffer = null;
		doDispose();
	}

	protected void doDispose() {
	}
}
