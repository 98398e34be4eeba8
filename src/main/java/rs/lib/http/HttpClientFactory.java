package rs.lib.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp client, built on first use with HttpConfig's timeout.
 */
public class HttpClientFactory {
	private static OkHttpClient client;

	public static synchronized OkHttpClient getClient() {
		// Built once; a timeout set in HttpConfig afterwards does not reach this client.
		if (client == null) {
			long timeout = HttpConfig.getTimeoutMs();
			client = new OkHttpClient.Builder()
					.connectTimeout(timeout, TimeUnit.MILLISECONDS)
					.readTimeout(timeout, TimeUnit.MILLISECONDS)
					.build();
		}
		return client;
	}
}
