package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

/**
 * Intents to other apps.
 */
public class IntentUtil {
	/** Opens the device's clock app on its alarms. */
	public static Intent createClockIntent() {
		// Not every device has an app for this action; check with isResolvable first.
		return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
	}

	/** An activity of the device takes the intent. */
	public static boolean isResolvable(Context context, Intent intent) {
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}
}
