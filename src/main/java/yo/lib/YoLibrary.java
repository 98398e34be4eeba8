package yo.lib;

/**
 * Library-wide settings: the weather provider asked for when a location names none.
 */
public class YoLibrary {
	/**
	 * Null until setProviderDefault is called; null lets the server choose the provider.
	 */
	private static String defaultProvider;

	public static void setDefaultProvider(String value) {
		defaultProvider = value;
	}

	public static String getDefaultProvider() {
		return defaultProvider;
	}
}
