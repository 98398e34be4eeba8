// Stand-in for the renderer's texture manager (the owner of the GL textures of a renderer). There
// are no GL textures to load: its load task has nothing to wait for.
package rs.lib.gl;

import rs.lib.task.CompositeTask;

public class TextureManager {
	private final Renderer myRenderer;

	public TextureManager(Renderer renderer) {
		myRenderer = renderer;
	}

	public Renderer getRenderer() {
		return myRenderer;
	}

	/** The task loading the textures asked for: none here. */
	public CompositeTask requestLoadTask() {
		return new CompositeTask();
	}
}
