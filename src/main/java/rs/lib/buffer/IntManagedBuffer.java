/*
 * Holds 32-bit pixel data for a width-by-height image in an IntBuffer. The storage is either
 * allocated through ByteBufferUtil and owned, or wraps a caller's int array and is not owned. Both
 * factories record the key with the shared allocation tracker. release removes that key, frees
 * only owned storage, then nulls the buffer so isReleased reports true.
 */
package rs.lib.buffer;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.ByteBufferUtil;

public class IntManagedBuffer extends ManagedBuffer {
	private IntBuffer buffer;
	
	public static ManagedBuffer create(int width, int height, String key) {
		trackAllocation(key);
		
		// Four bytes per int, so a 2x3 image gets 24 bytes, which is 6 ints. Rewinding first makes
		// the int view start at position 0.
		return new IntManagedBuffer(((ByteBuffer) ByteBufferUtil.createBuffer(width * height * 4).rewind()).asIntBuffer(), width, height, true);
	}
	
	
	private IntManagedBuffer(IntBuffer buffer, int width, int height, boolean isOwned) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.owned = isOwned;
	}

	public static IntManagedBuffer wrap(int[] array, int width, int height, String key) {
		trackAllocation(key);
		return new IntManagedBuffer(IntBuffer.wrap(array), width, height, false);
	}

	@Override
	public void release(String key) {
		untrackAllocation(key);
		
		// A wrapped array belongs to the caller, so only owned storage goes back to
		// ByteBufferUtil.
		if (owned) {
			if (buffer != null) ByteBufferUtil.releaseBuffer(buffer);
		}
		buffer = null;
	}

	@Override
	public boolean isReleased() {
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
