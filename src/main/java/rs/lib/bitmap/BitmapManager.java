package rs.lib.bitmap;

import android.content.Context;

/**
 * The process's bitmap manager; geti() is null until init().
 */
public class BitmapManager {
	private static BitmapManager instance;

	private final Context myContext;

	private BitmapManager(Context context) {
		myContext = context;
	}

	/**
	 * Null until init(); a second init() replaces the instance.
	 */
	public static BitmapManager geti() {
		return instance;
	}

	public static void init(Context context) {
		instance = new BitmapManager(context.getApplicationContext());
	}
}
