// Stand-in for the renderer's EGL config chooser (GLThread passes it to EglHelper); there is no EGL here.
package rs.lib.gl;

public interface EglConfigChooser {
}
