package yo.lib.yogl.landscape;

import java.util.Arrays;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Landscape ids: the built-in landscapes (nativeIds, in the order they are listed), photo
 * landscapes on a server (their URL) and landscape files on the device (their file URL).
 */
public class LandscapeIdValidator {
	/**
	 * The collection makes one built-in info per id here, in this order.
	 */
	public static final String[] nativeIds = {"com.yowindow.village", "com.yowindow.town", "com.yowindow.valley"};

	public static boolean isNative(String id) {
		// This is an exact, case-sensitive match. A null id is never native.
		return Arrays.asList(nativeIds).contains(id);
	}

	public static boolean isValid(String id) {
		return isNative(id) || LandscapeInfo.isRemote(id) || LandscapeInfo.isLocal(id);
	}
}
