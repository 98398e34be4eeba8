// Stand-in for the renderer's movie clip: a display object sized by its symbol's frame.
package rs.lib.display;

public class MovieClip extends DisplayObject {
	public final MovieClipAsset asset;

	public MovieClip(MovieClipAsset asset) {
		this.asset = asset;
		name = asset.name;
		setWidth(asset.width);
		setHeight(asset.height);
	}
}
