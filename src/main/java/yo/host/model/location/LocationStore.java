package yo.host.model.location;

import yo.host.model.options.OptionsManager;

/**
 * The location choices kept across restarts (OptionsManager's file): the selected location and
 * the home the user fixed.
 */
public class LocationStore {
    public static String getSelectedId() {
        return OptionsManager.getPreferences().getString("selected_location_id", null);
    }

    public static void setSelectedId(String value) {
        OptionsManager.getPreferences().edit().putString("selected_location_id", value).apply();
    }

    public static String getFixedHomeId() {
        return OptionsManager.getPreferences().getString("fixed_home_id", null);
    }

    public static void setFixedHomeId(String value) {
        OptionsManager.getPreferences().edit().putString("fixed_home_id", value).apply();
    }
}
