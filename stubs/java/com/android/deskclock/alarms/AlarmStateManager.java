// Stand-in for the embedded alarm-clock module's alarm state manager (not served): the hooks the
// host sets (runner a, analytics b, debug flag c).
package com.android.deskclock.alarms;

import com.android.deskclock.b_2;
import com.android.deskclock.e_2;

public class AlarmStateManager {
	public static b_2 a;
	public static e_2 b;
	public static boolean c;
}
