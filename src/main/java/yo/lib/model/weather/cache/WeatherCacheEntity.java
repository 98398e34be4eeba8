package yo.lib.model.weather.cache;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.LoadError;
import rs.lib.json.JsonUtil;
import rs.lib.time.Time;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

/**
 * A weather cache entry: the last weather downloaded for a location, request and provider, the
 * last error, and the download times (GMT ms; 0 for never). toJson() is its file's content.
 */
public class WeatherCacheEntity implements Cloneable {
	public interface Callback {
		/**
		 * The entity is null when the cache has none for the request.
		 */
		void run(WeatherCacheEntity entity);
	}

	private final String myLocationId;
	private final String myRequestId;
	private final String myProviderId;
	private WeatherModel myWeatherModel;
	private LoadError myError;
	private long myDownloadTime;
	private long mySuccessfulDownloadTime;
	/**
	 * -1 means the max-age is unknown. getExpireTime() then gives 0, so the weather counts as
	 * stale.
	 */
	private int myExpireAgeSec = -1;
	private String myStationId;
	private boolean mySavePending;

	public WeatherCacheEntity(String locationId, String requestId, String providerId) {
		myLocationId = locationId;
		myRequestId = requestId;
		myProviderId = providerId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public String getProviderId() {
		return myProviderId;
	}

	public WeatherModel getWeatherModel() {
		return myWeatherModel;
	}

	public void setWeatherModel(WeatherModel model) {
		myWeatherModel = model;
	}

	public LoadError getError() {
		return myError;
	}

	public void setError(LoadError error) {
		myError = error;
	}

	public void setDownloadTime(long gmt) {
		myDownloadTime = gmt;
	}

	public long getDownloadTime() {
		return myDownloadTime;
	}

	public void setSuccessfulDownloadTime(long gmt) {
		mySuccessfulDownloadTime = gmt;
	}

	/** The GMT time of the last successful download; 0 for never. */
	public long getSuccessfulDownloadTime() {
		return mySuccessfulDownloadTime;
	}

	/** How long the weather stays fresh after a successful download (the server's max-age); -1 unknown. */
	public void setExpireAgeSec(int sec) {
		myExpireAgeSec = sec;
	}

	public void setStationId(String stationId) {
		myStationId = stationId;
	}

	public String getStationId() {
		return myStationId;
	}

	public boolean isSavePending() {
		return mySavePending;
	}

	public void setSavePending(boolean value) {
		mySavePending = value;
	}

	/** The GMT time the weather passes its max-age; 0 when there is no weather or no max-age. */
	public long getExpireTime() {
		// Without weather, a successful download or a max-age, there is no expiry to compute.
		if (myWeatherModel == null || mySuccessfulDownloadTime == 0 || myExpireAgeSec < 0) return 0;
		// For example, a success at 1000000 ms with a max-age of 600 s stays fresh until 1600000
		// ms. The 1000L keeps the product in long.
		return mySuccessfulDownloadTime + myExpireAgeSec * 1000L;
	}

	/** The weather is held and still within its max-age, so it need not be downloaded again. */
	public boolean isUpdated() {
		// An expire time of 0 makes this false for any current time, so such an entity always
		// leads to a download.
		return Time.getCurrentGmt() < getExpireTime();
	}

	@Override
	public Object clone() {
		try {
			// A shallow copy: the weather model and the error are shared with the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String downloadTimeToString(long gmt) {
		return gmt == 0 ? "never" : Time.formatTime(gmt);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("locationId", myLocationId);
			json.put("requestId", myRequestId);
			// A null provider or station is left out of the file, not written as a value.
			if (myProviderId != null) json.put("providerId", myProviderId);
			json.put("downloadTime", myDownloadTime);
			json.put("successfulDownloadTime", mySuccessfulDownloadTime);
			json.put("expireAgeSec", myExpireAgeSec);
			if (myStationId != null) json.put("stationId", myStationId);
			if (myError != null) {
				JSONObject error = new JSONObject();
				error.put("id", myError.getId());
				error.put("message", myError.getMessage());
				json.put("error", error);
			}
			// Only a model that keeps its source node is saved, and the weather is written as the
			// server sent it.
			if (myWeatherModel != null && myWeatherModel.getJson() != null) json.put("weather", myWeatherModel.getJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/** The entity of a cache file's JSON; null when it names no location or request. */
	public static WeatherCacheEntity fromJson(JSONObject json) {
		String locationId = JsonUtil.getString(json, "locationId");
		String requestId = JsonUtil.getString(json, "requestId");
		// Both ids are needed to place the entity in the cache.
		if (locationId == null || requestId == null) return null;
		WeatherCacheEntity entity = new WeatherCacheEntity(locationId, requestId, JsonUtil.getString(json, "providerId"));
		// optLong gives 0 for a missing key, which means never.
		entity.myDownloadTime = json.optLong("downloadTime");
		entity.mySuccessfulDownloadTime = json.optLong("successfulDownloadTime");
		// A missing max-age stays -1 (unknown), so a file written without it reads as stale.
		entity.myExpireAgeSec = json.optInt("expireAgeSec", -1);
		entity.myStationId = JsonUtil.getString(json, "stationId");
		JSONObject error = JsonUtil.getObject(json, "error");
		if (error != null) entity.myError = new LoadError(JsonUtil.getString(error, "id"), JsonUtil.getString(error, "message"));
		JSONObject weather = JsonUtil.getObject(json, "weather");
		if (weather != null) {
			// Any request other than "forecast" is read as current weather.
			WeatherModel model = "forecast".equals(requestId) ? new ForecastWeatherModel() : new CurrentWeatherModel();
			model.readJson(weather);
			entity.myWeatherModel = model;
		}
		return entity;
	}

	/** The entity of a cache file; null when its JSON names no location or request. */
	public static WeatherCacheEntity readFile(File file) throws IOException, JSONException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole file is read before parsing, then decoded as UTF-8.
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return fromJson(new JSONObject(out.toString("UTF-8")));
		} finally {
			// The stream is closed even when reading or parsing throws.
			in.close();
		}
	}

	@Override
	public String toString() {
		return "WeatherCacheEntity[" + WeatherCache.createCacheKey(myLocationId, myRequestId, myProviderId)
				+ ", downloaded " + downloadTimeToString(mySuccessfulDownloadTime) + ", error=" + myError + "]";
	}
}
