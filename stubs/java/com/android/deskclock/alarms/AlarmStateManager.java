// Stand-in for the embedded alarm-clock module's alarm state manager (not served): the hooks the
// host sets (runner, analytics, debug flag).
package com.android.deskclock.alarms;

import com.android.deskclock.AnalyticsLogger;
import com.android.deskclock.Runner;

public class AlarmStateManager {
	public static Runner runner;
	public static AnalyticsLogger analytics;
	public static boolean debug;
}
