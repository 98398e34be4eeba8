/*
 * Holds one-byte-per-pixel data in a ByteBuffer with its width and height. wrap() records the
 * allocation under a key, and release() with the same key undoes that record and drops the buffer.
 */
package rs.lib.buffer;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.util.ByteBufferUtil;

/**
 * Wraps pixel data of one byte per pixel (a single channel), like IntManagedBuffer does for
 * ARGB ints. A wrapped array is not owned.
 */
public class ByteManagedBuffer extends ManagedBuffer {
	private ByteBuffer buffer;

	private ByteManagedBuffer(ByteBuffer buffer, int width, int height, boolean isOwned) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.owned = isOwned;
	}

	public static ByteManagedBuffer wrap(byte[] array, int width, int height, String key) {
		trackAllocation(key);
		return new ByteManagedBuffer(ByteBuffer.wrap(array), width, height, false);
	}

	@Override
	public void release(String key) {
		untrackAllocation(key);
		// Only an owned buffer goes to ByteBufferUtil.releaseBuffer; wrap always passes isOwned
		// false, so a wrapped array stays with its caller.
		if (owned && buffer != null) ByteBufferUtil.releaseBuffer(buffer);
		// isReleased() reads this null, so the buffer counts as released whether or not it was
		// owned.
		buffer = null;
	}

	@Override
	boolean isReleased() {
		return buffer == null;
	}

	@Override
	public Buffer getBuffer() {
		return buffer;
	}

	@Override
	public void loadFromAsset(AssetManager assetManager, String assetUrl) {
		ByteBufferUtil.loadFromAsset(assetManager, buffer, assetUrl);
	}

	@Override
	public void loadFromPath(String filePath) {
		ByteBufferUtil.loadFromPath(buffer, filePath);
	}
}
