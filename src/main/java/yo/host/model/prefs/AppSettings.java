package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * The app's settings store: the options root, whose onChange announces applied changes.
 */
public class AppSettings {
    public static OptionsManager getCurrent() {
        return OptionsManager.geti();
    }
}
