package yo.lib.model.server;

import java.io.File;

import rs.lib.Platform;

/**
 * Where photo landscapes live: on the appdata server (appdataServerUrl, a setting) under
 * landscape/<short id>/, and on the device under <files>/appdata/.
 */
public class LandscapeServer {
	public static String appdataServerUrl = "http://appdata.example/";

	/** The local file or folder of an appdata path, e.g. "landscape". */
	public static File resolveFile(String path) {
		return new File(new File(Platform.getInstance().getContext().getFilesDir(), "appdata"), path);
	}

	/** The id (URL) of the photo landscape with the short id, e.g. "{appdata}landscape/301". */
	public static String resolvePhotoLandscapeUrl(String shortId) {
		return appdataServerUrl + "landscape/" + shortId;
	}

	public static String resolvePhotoThumbnailUrl(String shortId) {
		// For example, "{appdata}landscape/301/thumb.jpg".
		return resolvePhotoLandscapeUrl(shortId) + "/thumb.jpg";
	}
}
