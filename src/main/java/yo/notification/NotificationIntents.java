/*
 * Builds the intent that notifications and widgets use to open the main screen.
 */
package yo.notification;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

/**
 * Intents the notifications open.
 */
public class NotificationIntents {
    /** Opens the main screen. */
    public static Intent createMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK allows starting it from a non-activity context; CLEAR_TOP returns to an
        // existing main screen and closes the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
