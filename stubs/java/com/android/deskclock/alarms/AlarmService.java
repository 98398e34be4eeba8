// Stand-in for the embedded alarm-clock module's alarm service (not served): only the runner hook
// the host sets.
package com.android.deskclock.alarms;

import com.android.deskclock.Runner;

public class AlarmService {
	public static Runner runner;
}
