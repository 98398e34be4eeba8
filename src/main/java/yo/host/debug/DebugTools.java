package yo.host.debug;

import android.app.Application;

import rs.lib.Debug2;

/**
 * Tools of debug builds (the host calls init only when Debug2.isDebug).
 */
public class DebugTools {
    public static void init(Application application) {
        Debug2.log("DebugTools.init()");
    }
}
