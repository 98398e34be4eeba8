package yo.host.model.location;

import yo.host.model.options.OptionsManager;

/**
 * The location choices kept across restarts (OptionsManager's file): the selected location, the
 * home the user fixed and the city where the landscape was last chosen for the geo-location home.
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

    public static String getLastCityId() {
        return OptionsManager.getPreferences().getString("last_city_id", null);
    }

    public static void saveCityId(String value) {
        OptionsManager.getPreferences().edit().putString("last_city_id", value).apply();
    }
}
