package yo.lib.model.weather;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import yo.lib.model.location.Location;

/**
 * Keeps the weather of a request fresh while running: at start, on a new request and then every
 * few minutes it starts a WeatherLoadTask (which downloads only when the cached weather is past
 * its max-age), unless one is running already. Main thread.
 */
public class WeatherUpdater {
	/**
	 * 5 × 60 × 1000 = 300000 ms between checks.
	 */
	private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L;

	public String name;

	private final Location myLocation;
	private WeatherRequest myRequest;
	private DelayTimer myTimer;

	private final EventListener<Event> onTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public WeatherUpdater(Location location) {
		myLocation = location;
	}

	public void setRequest(WeatherRequest request) {
		myRequest = request;
		// While running, a new request is checked at once instead of at the next tick.
		if (myTimer != null) update();
	}

	public void run(boolean value) {
		// Already in the wanted state. Repeated calls do nothing, so timers never stack.
		if (value == (myTimer != null)) return;
		if (value) {
			myTimer = new DelayTimer(CHECK_INTERVAL_MS, 0);
			myTimer.onTick.add(onTick);
			myTimer.start();
			// The first check happens now, not one interval later.
			update();
		} else {
			stopTimer();
		}
	}

	public void dispose() {
		stopTimer();
	}

	private void stopTimer() {
		if (myTimer == null) return;
		myTimer.onTick.remove(onTick);
		myTimer.stop();
		myTimer = null;
	}

	private void update() {
		WeatherRequest request = myRequest;
		// Skipped with no request, no location id or a disposed location.
		if (request == null || request.getLocationId() == null || myLocation.isDisposed()) return;
		// Compared with the provider as given, so a running load for another provider does not
		// block this one.
		if (WeatherManager.geti().isLoading(request.getLocationId(), request.getRequestId(), request.getProviderId())) return;
		WeatherLoadTask task = new WeatherLoadTask(request);
		task.setName(task.getName() + ", " + name);
		task.start();
	}
}
