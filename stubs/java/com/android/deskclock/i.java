// Stand-in for the embedded alarm-clock module's debug switch (com.android.deskclock.i, obfuscated,
// not served).
package com.android.deskclock;

public class i {
	public static boolean a;
}
