package yo.host.model.options;

/**
 * The volume of the app's sounds (OptionsManager's file, its own key), from 0 to 1.
 */
public class SoundSettings {
    public static float getVolume() {
        // Unset, the volume reads as half, 0.5.
        return OptionsManager.getPreferences().getFloat("sound_volume", 0.5f);
    }

    /** Sets the volume; the change is announced when the options root is applied. */
    public static void setVolume(float value) {
        OptionsManager.getPreferences().edit().putFloat("sound_volume", value).apply();
        // Marks the options changed, so the new volume is announced on the next apply.
        OptionsManager.geti().invalidate();
    }
}
