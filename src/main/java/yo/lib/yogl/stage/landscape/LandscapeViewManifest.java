package yo.lib.yogl.stage.landscape;

/**
 * How a landscape view is described in its landscape's manifest: its id and how it enters
 * (entrance mode 0: after a delay).
 */
public class LandscapeViewManifest {
	private final String myId;
	private final int myEntranceMode;

	public LandscapeViewManifest(String id, int entranceMode) {
		myId = id;
		myEntranceMode = entranceMode;
	}

	public String getId() {
		return myId;
	}

	public int getEntranceMode() {
		return myEntranceMode;
	}
}
