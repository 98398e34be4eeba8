// Stand-in for a movie-clip symbol of the renderer's asset library (frames of a texture atlas):
// its name and frame size in pixels.
package rs.lib.display;

public class MovieClipAsset {
	public final String name;
	public final float width;
	public final float height;

	public MovieClipAsset(String name, float width, float height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}
}
