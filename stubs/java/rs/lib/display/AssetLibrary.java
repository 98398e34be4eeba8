// Stand-in for the renderer's asset library, which loads the app's symbol libraries (texture
// atlases) from the package. Here it knows the symbols by name and size: the weather icon sets of
// the time bar, small and large.
package rs.lib.display;

import java.util.HashMap;

public class AssetLibrary {
	private final HashMap<String, MovieClipAsset> myAssets = new HashMap<>();

	public AssetLibrary() {
		put(new MovieClipAsset("weather_icons", 24, 24));
		put(new MovieClipAsset("weather_icons_large", 36, 36));
	}

	private void put(MovieClipAsset asset) {
		myAssets.put(asset.name, asset);
	}

	/** The symbol with the name, or null. */
	public MovieClipAsset get(String name) {
		return myAssets.get(name);
	}
}
