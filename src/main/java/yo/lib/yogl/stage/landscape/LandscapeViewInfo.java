package yo.lib.yogl.stage.landscape;

/**
 * A view of a landscape (e.g. its night photo): its manifest.
 */
public class LandscapeViewInfo {
	/**
	 * The id of the night view, as findViewById() matches it.
	 */
	public static final String ID_NIGHT = "night";

	/** The user's placement of the view for one screen orientation; null transform: the default. */
	public static class OrientationInfo {
		public LandscapeTransform transform;
	}

	/**
	 * This is shared with the landscape's manifest, not copied, so the id always follows it.
	 */
	private final LandscapeViewManifest myManifest;

	public LandscapeViewInfo(LandscapeViewManifest manifest) {
		myManifest = manifest;
	}

	public String getId() {
		return myManifest.getId();
	}

	public LandscapeViewManifest getManifest() {
		return myManifest;
	}
}
