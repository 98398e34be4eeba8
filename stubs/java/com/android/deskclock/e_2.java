// Stand-in for the embedded alarm-clock module's analytics hook (com.android.deskclock.e_2,
// obfuscated, not served): the module reports alarm events (event, action, label) through it.
package com.android.deskclock;

public interface e_2 {
	void a(String eventName, String action, String label);
}
