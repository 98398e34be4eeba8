// Stand-in for the renderer's movie-clip factory: creates clips of one symbol.
package rs.lib.display;

public class MovieClipFactory {
	private MovieClipAsset myAsset;

	public MovieClipFactory(MovieClipAsset asset) {
		myAsset = asset;
	}

	public MovieClip create() {
		return new MovieClip(myAsset);
	}

	public void dispose() {
		myAsset = null;
	}
}
