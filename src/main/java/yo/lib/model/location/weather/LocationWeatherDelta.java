package yo.lib.model.location.weather;

/**
 * What changed in a LocationWeather.
 */
public class LocationWeatherDelta {
	/**
	 * Each flag starts false, meaning that part did not change.
	 */
	public boolean all;
	public boolean current;
	public boolean forecast;
}
