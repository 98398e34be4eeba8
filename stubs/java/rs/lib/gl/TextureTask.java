// Stand-in for the renderer's texture load task: a task that fills a texture.
package rs.lib.gl;

import rs.lib.task.Task;

public class TextureTask extends Task {
	public abstract static class TaskBuilder {
		public abstract TextureTask create();
	}

	protected BaseTexture myBaseTexture;

	public TextureTask(BaseTexture texture) {
		myBaseTexture = texture;
	}
}
