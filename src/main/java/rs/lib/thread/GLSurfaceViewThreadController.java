/*
 * Thread controller for a GLSurfaceView renderer: queueEvent hands tasks to the view's event
 * queue. dispose clears the view first, so later tasks are dropped with a warning.
 */
package rs.lib.thread;

import android.opengl.GLSurfaceView;

import rs.lib.Debug;
import rs.lib.util.Require;

/**
 * Used to control postDelayed methods and other thread features for GLSurfaceView.Renderer
 *
 */
public class GLSurfaceViewThreadController extends ThreadController {
	
	private GLSurfaceView view;
	
	public GLSurfaceViewThreadController (GLSurfaceView view) {
		super();
		Debug.info("GLSurfaceViewThreadController()");
		this.view = view;
	}

	@Override
	public void dispose () {
		Debug.info("GLSurfaceViewThreadController.dispose(), thread="+getThread());
		this.view = null;
		super.dispose();
	}
	
	@Override
	public void queueEvent(Runnable task) {
		GLSurfaceView view = this.view;
		// After dispose the task is dropped, and the warning carries a stack trace that points to
		// the late caller.
		if(view == null) {
			Debug.warnWithStack("GLSurfaceViewThreadController.queueEvent(), myView is null", Require.stackTrace(new RuntimeException()));
			return;
		}
		view.queueEvent(task);
	}

}
