package rs.lib.time;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * A moment in a time zone: live (following the clock) until a local time is set. update()
 * dispatches onChange, for those computing from the moment.
 */
public class Moment {
	public final EventDispatcher<Event> onChange = new EventDispatcher<>();

	private float timeZone;
	private boolean live = true;
	private long localTime;

	public float getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(float timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isLive() {
		return live;
	}

	public long getLocalTime() {
		// A live moment reads the clock at each call, so two calls may differ.
		return live ? Time.getLocalTime(timeZone) : localTime;
	}

	public void setLocalTime(long localTime) {
		this.localTime = localTime;
		// Any set ends live mode; nothing in this class makes it live again.
		live = false;
	}

	/** The start of the moment's local day. */
	public long getLocalDay() {
		return Time.trimToDay(getLocalTime());
	}

	/** Sets the local time to the hour (fractions allowed) of the moment's local day. */
	public void setLocalRealHour(float hour) {
		// For 13.5 the time is the day's start plus 48,600,000 ms; a live moment takes today and
		// stops being live.
		setLocalTime(Time.addHours(getLocalDay(), hour));
	}

	/**
	 * Setters dispatch nothing; call this after changing the moment.
	 */
	public void update() {
		onChange.dispatch(new Event("change"));
	}
}
