package rs.lib.unit;

/**
 * The aspects a unit system gives a unit for, and the pressure level ("pressureLevel"), in the
 * order the units settings list them; titles are parallel to ids.
 */
public class UnitAspects {
	/**
	 * Index i of ids pairs with index i of titles; reorder both together.
	 */
	public static final String[] ids = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
	public static final String[] titles = {"Temperature", "Wind speed", "Pressure", "Display pressure for", "Distance", "Precipitation"};
}
