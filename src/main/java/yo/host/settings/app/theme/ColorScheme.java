package yo.host.settings.app.theme;

/**
 * The colours of the notifications for a theme setting: "dark" gives a dark background with light
 * text; any other value (or none) keeps the system's look (null colours).
 */
public class ColorScheme {
    public Integer background;
    public Integer topTextColor;
    public Integer bottomTextColor;

    /**
     * Only the exact string "dark" matches; null or any other value leaves all three colours null.
     */
    public static ColorScheme fromSettings(String theme) {
        ColorScheme scheme = new ColorScheme();
        if ("dark".equals(theme)) {
            // Fully opaque ARGB values.
            scheme.background = 0xFF212121;
            scheme.topTextColor = 0xFFFFFFFF;
            scheme.bottomTextColor = 0xFFBDBDBD;
        }
        return scheme;
    }
}
