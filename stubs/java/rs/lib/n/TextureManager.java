// Stand-in for the renderer's texture manager (the owner of the GL textures of a renderer).
package rs.lib.n;

public class TextureManager {
	private final Renderer myRenderer;

	public TextureManager(Renderer renderer) {
		myRenderer = renderer;
	}

	public Renderer getRenderer() {
		return myRenderer;
	}
}
