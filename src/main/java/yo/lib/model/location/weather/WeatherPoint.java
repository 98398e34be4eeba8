package yo.lib.model.location.weather;

import rs.lib.time.Time;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A forecast interval [start, end) (GMT ms) and its weather.
 */
public class WeatherPoint {
	private final long myStart;
	private final long myEnd;
	private final String myStartText;
	/**
	 * Created empty with the point and filled in place; there is no setter for the weather.
	 */
	private final MomentWeather myWeather = new MomentWeather();
	/**
	 * Set after construction so intervals can be chained in order; null ends the chain.
	 */
	private WeatherPoint myNext;

	public WeatherPoint(long start, long end, String startText) {
		myStart = start;
		myEnd = end;
		myStartText = startText;
	}

	public long getStart() {
		return myStart;
	}

	public long getEnd() {
		return myEnd;
	}

	/** The start as the server wrote it. */
	public String getStartText() {
		return myStartText;
	}

	public MomentWeather getWeather() {
		return myWeather;
	}

	/** The following interval, or null for the last. */
	public WeatherPoint getNext() {
		return myNext;
	}

	public void setNext(WeatherPoint next) {
		myNext = next;
	}

	public String toStringShallow() {
		return Time.formatTime(myStart) + " - " + Time.formatTime(myEnd);
	}

	@Override
	public String toString() {
		return toStringShallow() + ", t=" + myWeather.temperature.getValue() + ", clouds=" + myWeather.sky.clouds.getValue()
				+ ", precipitation=" + myWeather.sky.precipitation.mode;
	}
}
