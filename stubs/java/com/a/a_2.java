// Stand-in for an unidentified outside library (com.a.a_2, obfuscated, not served) that the host
// initialises with the app context and its OkHttp client; nothing is done here.
package com.a;

import android.content.Context;

import okhttp3.OkHttpClient;

public class a_2 {
	public static void a(Context context, OkHttpClient client) {
	}
}
