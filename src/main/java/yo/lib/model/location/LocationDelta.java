package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location (the data of its onChange event).
 */
public class LocationDelta {
	/** The location switched to another id, or everything changed. */
	public boolean all;
	/** The location's info changed. */
	public boolean info;
	/** The weather change, or null. */
	public LocationWeatherDelta weather;
}
