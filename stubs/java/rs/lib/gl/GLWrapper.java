// Stand-in for the renderer's GL wrapper (GLThread passes it to EglHelper); there is no GL here.
package rs.lib.gl;

public interface GLWrapper {
}
