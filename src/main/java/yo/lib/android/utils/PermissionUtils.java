/*
 * Permission-state and location-settings helpers for an activity.
 */
package yo.lib.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // True only when the permission is denied and the system would show no rationale; a
        // permission never requested also shows no rationale, so it counts here too.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
    }

    public static void openLocationSettings(Activity context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // On a device without a location settings screen the call is swallowed and nothing
            // opens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {

        }

    }
}
