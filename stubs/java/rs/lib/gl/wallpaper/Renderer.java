// Stand-in for the GL wallpaper renderer: WallpaperEngineThreadController queues its work on the
// renderer's GL thread through queueEvent.
package rs.lib.gl.wallpaper;

public interface Renderer {
	void queueEvent(Runnable task);
}
