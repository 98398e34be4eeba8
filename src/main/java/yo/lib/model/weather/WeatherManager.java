package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskLaunchEvent;
import rs.lib.util.Require;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * The weather cache and the weather loads running now. onNewTask dispatches a TaskLaunchEvent of
 * each WeatherLoadTask as it starts; onProviderChange tells that the default weather provider (the
 * one asked for when a location names none) changed. Main thread.
 */
public class WeatherManager {
	private static WeatherManager instance;

	public EventDispatcher<TaskEvent> onNewTask = new EventDispatcher<>();
	public EventDispatcher<Event> onProviderChange = new EventDispatcher<>();

	private final WeatherCache myCache = new WeatherCache();
	/**
	 * The running loads: added by onTaskLaunch and removed by onTaskFinish. WeatherUpdater checks
	 * here to avoid duplicate loads.
	 */
	private final List<WeatherLoadTask> myTasks = new ArrayList<>();
	private String myDefaultProviderId;

	public static synchronized WeatherManager geti() {
		if (instance == null) instance = new WeatherManager();
		return instance;
	}

	public WeatherCache getCache() {
		return myCache;
	}

	/** The default provider; null lets the server choose. */
	public String getDefaultProviderId() {
		return myDefaultProviderId;
	}

	public void setDefaultProviderId(String id) {
		// No event is sent when the id is unchanged.
		if (Require.equal(myDefaultProviderId, id)) return;
		myDefaultProviderId = id;
		onProviderChange.dispatch(new Event("change"));
	}

	/** The running load of the location, request and provider, or null. */
	public WeatherLoadTask findWeatherTask(String locationId, String requestId, String providerId) {
		// Both sides are normalized, so different spellings of one location match.
		String id = LocationUtil.normalizeId(locationId);
		for (WeatherLoadTask task : myTasks) {
			WeatherRequest request = task.getRequest();
			// The provider is compared as given, not resolved: a null provider matches only a task
			// whose provider is also null.
			if (Require.equal(LocationUtil.normalizeId(request.getLocationId()), id) && Require.equal(request.getRequestId(), requestId)
					&& Require.equal(request.getProviderId(), providerId)) return task;
		}
		return null;
	}

	public boolean isLoading(String locationId, String requestId, String providerId) {
		return findWeatherTask(locationId, requestId, providerId) != null;
	}

	void onTaskLaunch(WeatherLoadTask task) {
		myTasks.add(task);
		// Dispatched after the task is listed, so listeners already see isLoading() true.
		onNewTask.dispatch(new TaskLaunchEvent(task));
	}

	void onTaskFinish(WeatherLoadTask task) {
		myTasks.remove(task);
	}
}
