// Stand-in for the renderer's EGL helper that GLThread drives (context, window surface, swap). There is
// no EGL display here: the calls do nothing and createSurface gives no GL.
package rs.lib.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;

public class EglHelper {
	public EGLConfig eglConfig;

	public EglHelper(EglConfigChooser configChooser, EglContextFactory contextFactory,
			EglWindowSurfaceFactory surfaceFactory, GLWrapper glWrapper, int debugFlags) {
	}

	public void start() {
	}

	public GL createSurface(SurfaceHolder holder) {
		return null;
	}

	public void swap() {
	}

	public void finish() {
	}

	public void terminate() {
	}
}
