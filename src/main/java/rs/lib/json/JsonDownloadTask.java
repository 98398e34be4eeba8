package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.LoadError;
import rs.lib.task.AsyncTask;

/**
 * Downloads a JSON object or array by HTTP GET on a background executor and finishes on the thread
 * that created the task. A failed download ends the task with a LoadError: "network" (no
 * connection, I/O), "http" (a status that is not 2xx; the message is the server's error.message
 * when it sends one) or "json" (an answer that is not JSON).
 */
public class JsonDownloadTask extends AsyncTask {
	private static final int TIMEOUT_MS = 30000;

	private final String myUrl;
	private volatile JSONObject myJson;
	private volatile JSONArray myJsonArray;
	private volatile String myData;
	private volatile LoadError myLoadError;

	public JsonDownloadTask(String url) {
		myUrl = url;
		setName("JsonDownloadTask, url=" + url);
	}

	public String getUrl() {
		return myUrl;
	}

	/** The answer when it is an object, else null. */
	public JSONObject getJson() {
		return myJson;
	}

	/** The answer when it is an array, else null. */
	public JSONArray getJsonArray() {
		return myJsonArray;
	}

	/** The answer's text, for error reports. */
	public String debugGetData() {
		return myData;
	}

	@Override
	protected void doRun() {
		// Cleared first so a rerun never reports an earlier answer or error.
		myJson = null;
		myJsonArray = null;
		myData = null;
		myLoadError = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(myUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			// Statuses of 400 and up send the body through getErrorStream(), which can be null.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			myData = in == null ? null : read(in);
			// Only 2xx goes on to parsing; a 304, for example, also ends as "http".
			if (code / 100 != 2) {
				myLoadError = new LoadError("http", errorMessage(code));
				// myData stays set so debugGetData() can show the error body.
				return;
			}
			// nextValue accepts any JSON value; a bare string or number falls through to "json".
			Object value = new JSONTokener(String.valueOf(myData)).nextValue();
			if (value instanceof JSONObject) myJson = (JSONObject) value;
			else if (value instanceof JSONArray) myJsonArray = (JSONArray) value;
			else myLoadError = new LoadError("json", "Not JSON, url=" + myUrl);
		} catch (IOException e) {
			// IOException covers no connection, timeouts and a malformed URL.
			myLoadError = new LoadError("network", "Network error, url=" + myUrl, e);
		} catch (JSONException e) {
			myLoadError = new LoadError("json", "Bad JSON, url=" + myUrl, e);
		} finally {
			// Disconnects on every path, including the early return for HTTP errors.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void done() {
		if (myLoadError != null) errorFinish(myLoadError);
		else super.done();
	}

	private String errorMessage(int code) {
		String message = null;
		try {
			// Expects {"error": {"message": ...}}; any other shape throws and falls back below.
			if (myData != null) message = new JSONObject(myData).getJSONObject("error").getString("message");
		} catch (JSONException e) {
			// no error node: the status tells
		}
		return message != null ? message : "HTTP " + code + ", url=" + myUrl;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			// Bytes are decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
