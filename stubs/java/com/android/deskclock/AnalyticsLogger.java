// Stand-in for the embedded alarm-clock module's analytics hook (obfuscated there as
// com.android.deskclock.e_2; not served): the module reports alarm events (event, action, label)
// through it.
package com.android.deskclock;

public interface AnalyticsLogger {
	void logEvent(String eventName, String action, String label);
}
