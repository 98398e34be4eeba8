package yo.lib.yogl.stage.landscape;

import java.util.List;

/**
 * A landscape's manifest: its name and its views, the first being the default one.
 */
public class LandscapeManifest {
	private final String myName;
	private final List<LandscapeViewManifest> myViews;

	public LandscapeManifest(String name, List<LandscapeViewManifest> views) {
		myName = name;
		myViews = views;
	}

	public String getName() {
		return myName;
	}

	public List<LandscapeViewManifest> getViews() {
		return myViews;
	}
}
