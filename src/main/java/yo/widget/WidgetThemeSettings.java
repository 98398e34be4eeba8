package yo.widget;

/**
 * The widgets' theme: its kind (0 light, 1 dark, 2 custom, 3 dark with colour icons; see
 * WidgetThemeController), the background colour and alpha (0..1), the text colour and the
 * weather icon set ("shape", "color", "colorBright"). A new one is the dark theme.
 */
public class WidgetThemeSettings {
	public int kind = 1;
	public int backgroundColor = 0xff02192e;
	public int textColor = 0xffffffff;
	private float myBackgroundAlpha = 0.4f;
	private String myIconTheme = "shape";

	public float getBackgroundAlpha() {
		return myBackgroundAlpha;
	}

	public void setBackgroundAlpha(float alpha) {
		myBackgroundAlpha = alpha;
	}

	public String getIconTheme() {
		return myIconTheme;
	}

	public void setIconTheme(String iconTheme) {
		myIconTheme = iconTheme;
	}
}
