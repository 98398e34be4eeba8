/*
 * Stores each debug switch as a boolean under its own key in the options preferences, and the
 * minimal hours to fill the screen as an int. Getters fall back to a per-key default when the key
 * was never written. Every setter writes the value first and then invalidates the options root, so
 * anything reacting to the invalidation reads the new value.
 */
package yo.host.model.prefs;

import yo.host.model.options.OptionsManager;

/**
 * The user's debug switches (OptionsManager's file, their own keys): debug mode (turned on from
 * the About page), and the switches of the Debug screen. The setters mark the options changed;
 * AppSettings' apply announces them.
 */
public class DebugFlags {
    public static boolean isDebug() {
        // Reads the key directly rather than through get(), with the same false default.
        return OptionsManager.getPreferences().getBoolean("debug_mode", false);
    }

    public static void setDebugMode(boolean value) {
        set("debug_mode", value);
    }

    public static boolean isTomorrowVisible() {
        // The only switch here that defaults to true, so tomorrow is visible until the user turns
        // it off.
        return get("tomorrow_visible", true);
    }

    public static void setTomorrowVisible(boolean value) {
        set("tomorrow_visible", value);
    }

    public static boolean isFpsCounterVisible() {
        return get("fps_counter", false);
    }

    public static void setFpsCounterVisible(boolean value) {
        set("fps_counter", value);
    }

    public static boolean isDebugPanelVisible() {
        return get("debug_panel", false);
    }

    public static void setDebugPanelVisible(boolean value) {
        set("debug_panel", value);
    }

    public static boolean isDebugVisibility() {
        return get("debug_visibility", false);
    }

    public static void setDebugVisibility(boolean value) {
        set("debug_visibility", value);
    }

    public static boolean isDoNotLockLandscapes() {
        return get("do_not_lock_landscapes", false);
    }

    public static void setDoNotLockLandscapes(boolean value) {
        set("do_not_lock_landscapes", value);
    }

    /**
     * The default is 12 while the key is unset. The setter stores whatever int it is given.
     */
    public static int getMinimalHoursToFillScreen() {
        return OptionsManager.getPreferences().getInt("minimal_hours_to_fill_screen", 12);
    }

    public static void setMinimalHoursToFillScreen(int value) {
        OptionsManager.getPreferences().edit().putInt("minimal_hours_to_fill_screen", value).apply();
        OptionsManager.geti().invalidate();
    }

    /**
     * Groups the parallax panel switch, which goes through the outer class's private get() and
     * set().
     */
    public static class Parallax {
        public static boolean isPanelVisible() {
            return get("parallax_panel", false);
        }

        public static void setPanelVisible(boolean value) {
            set("parallax_panel", value);
        }
    }

    private static boolean get(String key, boolean defaultValue) {
        return OptionsManager.getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * The shared write path for the boolean switches. It stores the value and then invalidates the
     * options root, the same two steps the int setter takes.
     */
    private static void set(String key, boolean value) {
        OptionsManager.getPreferences().edit().putBoolean(key, value).apply();
        OptionsManager.geti().invalidate();
    }
}
