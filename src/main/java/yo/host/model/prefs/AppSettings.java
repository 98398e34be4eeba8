package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * The app's settings store: the options root, whose onChange announces applied changes.
 */
public class AppSettings {
    public static OptionsManager getCurrent() {
        return OptionsManager.geti();
    }

    /** The root with the settings profile (getJson()), which is always there, whatever create says. */
    public static OptionsManager getProfile(boolean create) {
        // create is ignored: both methods return the same single options root.
        return OptionsManager.geti();
    }
}
