package yo.lib.android;

/**
 * appMode is set when the app (not the wallpaper) runs the library.
 */
public class AndroidConfig {
	/**
	 * false by default, meaning the wallpaper runs the library.
	 */
	public static boolean appMode = false;
}
