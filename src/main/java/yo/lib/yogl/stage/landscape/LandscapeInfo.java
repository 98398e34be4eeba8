package yo.lib.yogl.stage.landscape;

import java.util.ArrayList;
import java.util.List;

/**
 * A landscape known to the app: its id, its manifest and the views the manifest names.
 */
public class LandscapeInfo {
	private final String myId;
	private final LandscapeManifest myManifest;
	private final List<LandscapeViewInfo> myViews = new ArrayList<>();

	public LandscapeInfo(String id, LandscapeManifest manifest) {
		myId = id;
		myManifest = manifest;
		for (LandscapeViewManifest view : manifest.getViews()) {
			myViews.add(new LandscapeViewInfo(view));
		}
	}

	public String getId() {
		return myId;
	}

	public LandscapeManifest getManifest() {
		return myManifest;
	}

	public LandscapeViewInfo getDefaultView() {
		return myViews.get(0);
	}

	/** The view with the id, or null. */
	public LandscapeViewInfo findViewById(String id) {
		for (LandscapeViewInfo view : myViews) {
			if (id.equals(view.getId())) return view;
		}
		return null;
	}
}
