/*
 * A mutable pair of float coordinates, x and y.
 */
package rs.lib.geom;

public class Vector2d {
	public float x;
	public float y;

	public Vector2d(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
