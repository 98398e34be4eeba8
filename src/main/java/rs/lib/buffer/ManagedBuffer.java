/*
 * Base for image buffers with a width and height, whose subclasses supply storage, release and
 * loading. It also keeps a global count and list of allocation keys. Tracking updates are posted
 * to the main thread controller, so the count and labels change only when that thread runs the
 * posted task. describeAllocations and getAllocationCount read them without locking.
 */
package rs.lib.buffer;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.util.ArrayList;

import rs.lib.Platform;

public abstract class ManagedBuffer {
	protected int width;
	protected int height;
	/**
	 * Tells release whether the storage belongs to this buffer and must be freed, as
	 * IntManagedBuffer does.
	 */
	protected boolean owned;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	private static long allocationCount = 0;
	/**
	 * Duplicate keys are kept; each untrack removes the first equal entry only.
	 */
	private static ArrayList<String> allocationLabels = new ArrayList<String>();
	public static void trackAllocation(final String key) {
		Platform.getInstance().mainThreadController.post(new Runnable() {
			public void run () {
				allocationCount++;
				allocationLabels.add(key);
			}
		});
	}
	
	public static void untrackAllocation(final String key) {
		Platform.getInstance().mainThreadController.post(new Runnable() {
			public void run () {
				// The count drops even if the key was never tracked, and remove then leaves the
				// list unchanged.
				allocationCount--;
				allocationLabels.remove(key);
			}
		});
		
	}
	
	public static String describeAllocations() {
		StringBuffer buffer = new StringBuffer();
		for (String key: allocationLabels) {
			buffer.append(key);
			buffer.append("\n");
		}
		return buffer.toString();
	}
	
	public static long getAllocationCount() {
		return allocationCount;
	}
	
	public abstract void release(String key);
	abstract boolean isReleased();
	public abstract Buffer getBuffer();
	public abstract void loadFromAsset(AssetManager assetManager, String assetUrl);
	public abstract void loadFromPath(String filePath);
}
