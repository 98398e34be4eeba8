// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics, not served by Maven Central):
// the static calls the app makes; reports are written to android.util.Log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable e) {
		Log.e(TAG, "logException", e);
	}

	/**
	 * The key is only logged here, whereas Crashlytics keeps it with later crash reports.
	 */
	public static void setString(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}
}
