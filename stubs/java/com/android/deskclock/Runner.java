// Stand-in for the embedded alarm-clock module's runner hook (obfuscated there as
// com.android.deskclock.b_2; not served): the host hands it a runner that defers the module's work
// until the host is loaded.
package com.android.deskclock;

public interface Runner {
	void run(Runnable runnable);
}
