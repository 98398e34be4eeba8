package yo.activity;

/**
 * Flags of the activities: appMode is set when the app (not the wallpaper) hosts them.
 */
public class ActivityConfig {
    /**
     * Static: the value holds for every activity in the process.
     */
    public static boolean appMode = false;
}
