package yo.host.debug;

import android.app.Application;

import rs.lib.Debug;

/**
 * Tools of debug builds (the host calls init only when Debug.isDebug).
 */
public class DebugTools {
    public static void init(Application application) {
        // Only logs the call; nothing else is set up.
        Debug.log("DebugTools.init()");
    }
}
