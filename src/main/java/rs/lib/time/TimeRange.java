package rs.lib.time;

/**
 * A span of time from start to end (milliseconds).
 */
public class TimeRange {
	/**
	 * No check keeps start at or before end; both are milliseconds.
	 */
	public long start;
	public long end;

	public TimeRange(long start, long end) {
		this.start = start;
		this.end = end;
	}
}
