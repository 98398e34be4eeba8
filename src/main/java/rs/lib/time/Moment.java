package rs.lib.time;

/**
 * A moment in a time zone: live (following the clock) until a local time is set.
 */
public class Moment {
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
		return live ? Time.getLocalTime(timeZone) : localTime;
	}

	public void setLocalTime(long localTime) {
		this.localTime = localTime;
		live = false;
	}

	/** The start of the moment's local day. */
	public long getLocalDay() {
		return Time.trimToDay(getLocalTime());
	}
}
