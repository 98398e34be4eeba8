package yo.activity;

import android.app.Activity;

import yo.app.AppInstance;

/**
 * The stage app an activity shows (the main screen's main controller).
 */
public class ActivityController extends AppInstance {
    public ActivityController(Activity activity) {
        // Hands the activity to AppInstance; this class adds nothing more.
        super(activity, "activity");
    }
}
