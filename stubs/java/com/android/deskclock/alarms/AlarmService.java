// Stand-in for the embedded alarm-clock module's alarm service (not served): only the runner hook
// the host sets.
package com.android.deskclock.alarms;

import com.android.deskclock.b_2;

public class AlarmService {
	public static b_2 a;
}
