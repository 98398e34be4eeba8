package yo.widget.forecast.remote;

/**
 * How a widget looks: its corners, background and text colours (the background's alpha 0..1),
 * font, weather icon set ("shape", "color", "colorBright"), and whether its config button shows.
 */
public class WidgetStyle {
	public int widgetId;
	/**
	 * On unless cleared. The other fields start at Java defaults, iconSet included as null.
	 */
	public boolean roundedCorners = true;
	public int backgroundColor;
	public float backgroundAlpha;
	public int textColor;
	public boolean boldFont;
	public String iconSet;
	public boolean configButtonVisible;
}
