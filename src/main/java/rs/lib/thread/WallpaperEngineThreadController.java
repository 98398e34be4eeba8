/*
 * Thread controller that hands queued tasks to a wallpaper Renderer's queueEvent. After dispose
 * clears the renderer, queued tasks are silently dropped.
 */
package rs.lib.thread;

import rs.lib.Debug;
import rs.lib.gl.wallpaper.Renderer;

public class WallpaperEngineThreadController extends ThreadController {

	private Renderer renderer;
	
	public WallpaperEngineThreadController(Renderer renderer) {
		super();
		this.renderer = renderer;
	}

	@Override
	public void dispose () {
		Debug.info("GLWallpaperEngineThreadController.dispose()");
		this.renderer = null;
		super.dispose();
	}
	
	@Override
	public void queueEvent(Runnable task) {
		Renderer renderer = this.renderer;
		if(renderer == null) return;
		renderer.queueEvent(task);
	}
	
}
