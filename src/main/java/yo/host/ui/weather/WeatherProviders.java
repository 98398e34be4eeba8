package yo.host.ui.weather;

/**
 * The weather providers that the weather settings screens offer besides the default one
 * (the provider that YoLibrary.setDefaultProvider names, or the server's own choice).
 */
public class WeatherProviders {
	/**
	 * This order is the on-screen order, after the default entry.
	 */
	public static final String[] IDS = {"foreca", "yrno", "openweathermap"};
}
