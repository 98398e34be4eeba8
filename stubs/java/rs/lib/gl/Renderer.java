// Stand-in for the GL renderer of a stage: its largest texture side and its texture manager.
package rs.lib.gl;

public class Renderer {
	public final int maxTextureSize;

	private final TextureManager myTextureManager = new TextureManager(this);

	public Renderer(int maxTextureSize) {
		this.maxTextureSize = maxTextureSize;
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}
}
