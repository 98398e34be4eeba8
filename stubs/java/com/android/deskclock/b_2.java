// Stand-in for the embedded alarm-clock module's runner hook (com.android.deskclock.b_2, obfuscated,
// not served): the host hands it a runner that defers the module's work until the host is loaded.
package com.android.deskclock;

public interface b_2 {
	void a(Runnable runnable);
}
