package yo.daydream;

/**
 * The daydream's settings as the app's settings open them ("inApp"): their "set as daydream"
 * entry returns result 6.
 */
public class DreamSettingsActivityForApp extends DreamSettingsActivity {
}
