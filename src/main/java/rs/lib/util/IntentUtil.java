package rs.lib.util;

import android.content.Context;
import android.content.Intent;

/**
 * Helpers for intents.
 */
public class IntentUtil {
	/** An activity of the device answers the intent. */
	public static boolean isResolvable(Context context, Intent intent) {
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}
}
