package rs.lib.core;

import android.content.Context;

/**
 * Holds the application context for the code that has none at hand.
 */
public class ContextHolder {
	private static ContextHolder instance;

	public final Context context;

	private ContextHolder(Context context) {
		// Keeps the application context, not the one passed in, so no Activity stays referenced.
		this.context = context.getApplicationContext();
	}

	/**
	 * Null until init(); a later init() replaces the instance.
	 */
	public static ContextHolder getInstance() {
		return instance;
	}

	public static synchronized void init(Context context) {
		instance = new ContextHolder(context);
	}
}
