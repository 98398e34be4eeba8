package yo.lib.android;

/**
 * appMode is set when the app (not the wallpaper) runs the library's Android parts.
 */
public class AndroidSettings {
	/**
	 * false by default, meaning the wallpaper runs these parts.
	 */
	public static boolean appMode = false;
}
