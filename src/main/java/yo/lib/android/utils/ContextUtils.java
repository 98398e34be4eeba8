/*
 * Version-aware helpers for the widget manager and for permission checks.
 */
package yo.lib.android.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

public class ContextUtils {

    public static AppWidgetManager getAppWidgetManager(Context context) {
        // Below Lollipop the static getInstance is used; later versions use the system service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return AppWidgetManager.getInstance(context);
        } else {
            return (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
        }
    }

    public static boolean hasUriPermission(Context context, Uri uri) {
        // Checks the read-URI grant for the pid and uid of the current Binder call; outside a call
        // these are this process's own.
        int perm = context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before Marshmallow permissions are granted at install time, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
