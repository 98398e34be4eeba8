package yo.widget;

/**
 * The widgets' weather icon font: an icon's glyph is named by its set's prefix and the icon's
 * number (WeatherIconPicker). The font is not in this build, so a widget shows the glyph's name.
 */
public class WeatherIconFont {
	/** "shape_" for the "shape" set, and so on. */
	public static String getIconPrefix(String iconSet) {
		// e.g. the set "shape" and icon 5 give the glyph name "shape_5".
		return iconSet + "_";
	}
}
