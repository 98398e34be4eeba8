package yo.host.model.location;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import yo.host.model.options.OptionsManager;

/**
 * The location choices kept across restarts (OptionsManager's file): the selected location, the
 * home the user fixed, geo-location (on or off, and the location last found where the device is),
 * the recents (in order) and favorites, the location search's state, and the city where the
 * landscape was last chosen for the geo-location home.
 */
public class LocationStore {
    public static String getSelectedId() {
        // Null means nothing is selected.
        return OptionsManager.getPreferences().getString("selected_location_id", null);
    }

    public static void setSelectedId(String value) {
        OptionsManager.getPreferences().edit().putString("selected_location_id", value).apply();
    }

    public static String getFixedHomeId() {
        // Null means the user fixed no home.
        return OptionsManager.getPreferences().getString("fixed_home_id", null);
    }

    public static void setFixedHomeId(String value) {
        OptionsManager.getPreferences().edit().putString("fixed_home_id", value).apply();
    }

    public static boolean isGeoLocationEnabled() {
        // Off by default.
        return OptionsManager.getPreferences().getBoolean("geo_location_enabled", false);
    }

    public static void setGeoLocationEnabled(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("geo_location_enabled", value).apply();
    }

    public static String getGeoLocationId() {
        // Null means no location has been found yet.
        return OptionsManager.getPreferences().getString("geo_location_id", null);
    }

    public static void setGeoLocationId(String value) {
        OptionsManager.getPreferences().edit().putString("geo_location_id", value).apply();
    }

    public static List<String> getRecents() {
        String ids = OptionsManager.getPreferences().getString("recent_location_ids", "");
        // Comma-separated, so an id must not contain a comma. An empty string means no recents.
        // For example, "a,b" reads as [a, b]. Each call returns a new, mutable list.
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    public static void setRecents(List<String> ids) {
        // An empty list writes "", which reads back as no recents.
        OptionsManager.getPreferences().edit().putString("recent_location_ids", TextUtils.join(",", ids)).apply();
    }

    public static Set<String> getFavorites() {
        // Copied, because the set that getStringSet returns must not be changed.
        return new HashSet<>(OptionsManager.getPreferences().getStringSet("favorite_location_ids", new HashSet<String>()));
    }

    public static void setFavorites(Collection<String> ids) {
        // Stored as a set, so duplicates collapse and order is lost.
        OptionsManager.getPreferences().edit().putStringSet("favorite_location_ids", new HashSet<>(ids)).apply();
    }

    /** The keyboard was open when the location search closed last time (it opens so next time). */
    public static boolean isKeyboardVisible() {
        // Defaults to true, so the first search opens with the keyboard showing.
        return OptionsManager.getPreferences().getBoolean("location_search_keyboard_visible", true);
    }

    public static void setKeyboardVisible(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("location_search_keyboard_visible", value).apply();
    }

    /** The location permission was asked for once (a denial without rationale is final after it). */
    public static boolean isLocationPermissionRequested() {
        // Defaults to false.
        return OptionsManager.getPreferences().getBoolean("location_permission_requested", false);
    }

    public static void setLocationPermissionRequested(boolean value) {
        OptionsManager.getPreferences().edit().putBoolean("location_permission_requested", value).apply();
    }

    public static String getLastCityId() {
        // Null means no city has been saved yet.
        return OptionsManager.getPreferences().getString("last_city_id", null);
    }

    public static void saveCityId(String value) {
        OptionsManager.getPreferences().edit().putString("last_city_id", value).apply();
    }
}
