package yo.lib.skyeraser.debug;

/**
 * Debug switch of the photo-landscape editor.
 */
public class SkyEraserDebug {
	/**
	 * A process-wide switch, off unless set at run time.
	 */
	public static boolean enabled = false;
}
