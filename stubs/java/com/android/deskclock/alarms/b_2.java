// Stand-in for the embedded alarm-clock module's setting of the activity its alarms open
// (com.android.deskclock.alarms.b_2, obfuscated, not served).
package com.android.deskclock.alarms;

public class b_2 {
	private static Class<?> alarmActivity;

	public static void a(Class<?> activity) {
		alarmActivity = activity;
	}
}
