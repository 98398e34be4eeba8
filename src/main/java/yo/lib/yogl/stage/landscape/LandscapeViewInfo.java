package yo.lib.yogl.stage.landscape;

/**
 * A view of a landscape.
 */
public class LandscapeViewInfo {
	/** The user's placement of the view for one screen orientation; null transform: the default. */
	public static class OrientationInfo {
		public LandscapeTransform transform;
	}
}
