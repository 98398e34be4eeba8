package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the Android the app runs on.
 */
public class AndroidUtil {
	/** JobScheduler is there (API 21 and later). */
	public static boolean jobsSupported = Build.VERSION.SDK_INT >= 21;

	/** The app's version code, or -1 when it cannot be read. */
	public static int getVersionCode(Context context) {
		try {
			// Looks up the app's own package, so the catch is only a fallback.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** An installed activity answers the intent. */
	public static boolean canHandle(Context context, Intent intent) {
		// False when nothing resolves; starting such an intent would throw
		// ActivityNotFoundException.
		return intent.resolveActivity(context.getPackageManager()) != null;
	}
}
