package rs.lib.bitmap;

/**
 * Switches bitmap management on (the host sets it once the BitmapManager exists).
 */
public class BitmapSettings {
	/**
	 * Static: one switch for the whole process, off until set.
	 */
	public static boolean enabled = false;
}
