package rs.lib.util;

import android.content.Context;

import java.io.File;

public class ContextUtils {
	/** The app's directory on external storage (null when there is none). */
	public static File getExternalDir(Context context) {
		// Null when shared storage is unavailable, so callers must check.
		return context.getExternalFilesDir(null);
	}
}
