// Stand-in for the embedded alarm-clock module's boot receiver (not served): only the runner hook
// the host sets.
package com.android.deskclock;

public class AlarmInitReceiver {
	public static Runner runner;
}
