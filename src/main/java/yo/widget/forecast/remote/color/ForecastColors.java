package yo.widget.forecast.remote.color;

import yo.widget.forecast.remote.WidgetStyle;

/**
 * The colours of a widget's forecast part.
 */
public class ForecastColors {
	public static class Scheme {
		public int backgroundColor;
		public float backgroundAlpha;
	}

	/** The style's background; large: the forecast shows large icons (as the clock widget asks). */
	public static Scheme resolve(WidgetStyle style, boolean large) {
		// Each call returns a fresh Scheme, so changing it leaves the style as it was.
		Scheme scheme = new Scheme();
		scheme.backgroundColor = style.backgroundColor;
		scheme.backgroundAlpha = style.backgroundAlpha;
		return scheme;
	}
}
