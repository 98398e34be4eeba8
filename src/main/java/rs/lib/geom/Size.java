package rs.lib.geom;

/**
 * A width and a height.
 */
public class Size {
	/**
	 * Unchecked floats: zero or negative sizes are kept as given.
	 */
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
