// Stand-in for the renderer's EGL window surface factory (GLThread passes it to EglHelper); there is no EGL here.
package rs.lib.gl;

public interface EglWindowSurfaceFactory {
}
