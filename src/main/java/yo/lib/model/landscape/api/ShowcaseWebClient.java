/*
 * Fetches landscape showcase data from a web service as ServerShowcaseInfo objects. The
 * constructor builds one Retrofit client from the static baseUrl with Gson conversion. Each of the
 * three public getters follows the same path: build the call and log its URL, then return an
 * asset-backed showcase if the mock flag is set. Otherwise it returns null when the internet lock
 * is held or the device is offline, and if neither holds it runs the request synchronously on the
 * calling thread. The body is returned only for a successful HTTP status.
 */
package yo.lib.model.landscape.api;

import android.content.Context;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.network.CallAdapterFactory;
import rs.lib.network.InternetAccessLock;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

import java.io.IOException;

public class ShowcaseWebClient {
	public static final String LOG_TAG = "ShowcaseWebClient";
	/** The showcase server's base URL (a setting; tests point it at the replacement server). */
	public static String baseUrl = "https://landscape.app-server.example/api/";
	/**
	 * Built once per client; baseUrl is read only in the constructor, so changing it later affects
	 * only clients constructed afterwards.
	 */
	private final ShowcaseWebService myShowcaseWebService;
	/**
	 * Used only by buildMockShowcase, to open the bundled asset.
	 */
	private Context myContext;
	/**
	 * When true, each getter skips the lock, connectivity and network steps and returns
	 * buildMockShowcase() instead.
	 */
	private boolean myTestIsUsingMock = false;

	public ShowcaseWebClient() {
		myContext = Platform.getInstance().getContext();
		Retrofit retrofit = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.addCallAdapterFactory(CallAdapterFactory.create())
						.build();
		myShowcaseWebService = retrofit.create(ShowcaseWebService.class);
	}

	public ServerShowcaseInfo getShowcaseVersion() {
		// The true argument selects the overload that adds version_only=true to the query string.
		Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(true);
		Debug.log(LOG_TAG, "getShowcase: %s", call.request().url());
		if (myTestIsUsingMock) {
			return buildMockShowcase();
		}

		if (InternetAccessLock.isLocked()) {
			Debug.log(LOG_TAG, "getShowcaseVersion: InternetAccessLock");
			return null;
		}
		if (!Platform.getInstance().isConnected()) {
			Debug.log(LOG_TAG, "getShowcaseVersion: NOT connected");
			return null;
		}

		try {
			// execute() blocks until the HTTP exchange finishes; transport failures arrive as
			// IOException and end in the null return below.
			Response<ServerShowcaseInfo> response = call.execute();
			if (response == null) {
				Debug.log(LOG_TAG, "getShowcase: resp null");
				return null;
			}
			Debug.log(LOG_TAG, "getShowcase: resp code=%d", response.code());
			// Non-2xx statuses fall through to the final null, so a caller cannot tell an HTTP
			// error from a missing network.
			if (response.isSuccessful()) {
				return response.body();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			Debug.logException(e);
		}

		return null;
	}

	public ServerShowcaseInfo getShowcase(int fromVersion, int toVersion) {
		// Sends both bounds as query parameters, e.g. fromVersion 3 and toVersion 5 give
		// showcase?from=3&to=5 relative to baseUrl.
		Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(fromVersion, toVersion);
		Debug.log(LOG_TAG, "getShowcase: %s", call.request().url());
		if (myTestIsUsingMock) {
			return buildMockShowcase();
		}

		// Unlike the other two getters, these early returns log nothing.
		if (InternetAccessLock.isLocked()) {
			return null;
		}
		if (!Platform.getInstance().isConnected()) {
			return null;
		}

		try {
			Response<ServerShowcaseInfo> response = call.execute();
			if (response == null) {
				Debug.log(LOG_TAG, "getShowcase: resp null");
				return null;
			}
			Debug.log(LOG_TAG, "getShowcase: resp code=%d", response.code());
			if (response.isSuccessful()) {
				return response.body();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			Debug.logException(e);
		}

		return null;
	}

	public ServerShowcaseInfo getShowcase() {
		Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase();
		Debug.log(LOG_TAG, "getShowcase: %s", call.request().url());
		if (myTestIsUsingMock) {
			return buildMockShowcase();
		}

		if (InternetAccessLock.isLocked()) {
			Debug.log(LOG_TAG, "getShowcaseVersion: InternetAccessLock");
			return null;
		}
		if (!Platform.getInstance().isConnected()) {
			Debug.log(LOG_TAG, "getShowcaseVersion: NOT connected");
			return null;
		}

		try {
			Response<ServerShowcaseInfo> response = call.execute();
			if (response == null) {
				Debug.log(LOG_TAG, "getShowcase: resp null");
				return null;
			}
			Debug.log(LOG_TAG, "getShowcase: resp code=%d", response.code());
			if (response.isSuccessful()) {
				return response.body();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			Debug.logException(e);
		}

		return null;
	}

	/**
	 * Reads assets/showcase/showcase.json whole, decodes it with the platform default charset and
	 * maps it with Gson; a missing asset yields null, while malformed JSON makes Gson throw.
	 */
	private ServerShowcaseInfo buildMockShowcase() {
		byte[] blob = null;
		try {
			blob = IOUtils.toByteArray(myContext.getAssets().open("showcase/showcase.json"));
		} catch (IOException ignore) {
			return null;
		}
		String string = new String(blob);
		Gson gson = new Gson();
		return gson.fromJson(string, ServerShowcaseInfo.class);
	}
}
