// Stand-in for the embedded alarm-clock module's setting of its content-provider authority
// (com.android.deskclock.b.c_2, obfuscated, not served).
package com.android.deskclock.b;

public class c_2 {
	private static String authority;

	public static void a(String value) {
		authority = value;
	}
}
