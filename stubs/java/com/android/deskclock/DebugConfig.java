// Stand-in for the embedded alarm-clock module's debug switch (obfuscated there as
// com.android.deskclock.i; not served).
package com.android.deskclock;

public class DebugConfig {
	public static boolean enabled;
}
