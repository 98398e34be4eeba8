package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * The user's debug switches (OptionsManager's file, their own keys): debug mode.
 */
public class DebugFlags {
    public static boolean isDebug() {
        return OptionsManager.getPreferences().getBoolean("debug_mode", false);
    }
}
