package yo.lib.skyeraser.util;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import yo.lib.skyeraser.activity.SkyEraserActivity;

/**
 * Discovery: the editor started to let the user discover photo landscapes (the "discovery" extra).
 * Local copies made then are remembered, by path, in the "sky_eraser_discovery" preferences.
 */
public class DiscoveryUtils {
    public static boolean isDiscoveryEnabled(Context context) {
        // false for any other context, such as the application's.
        return context instanceof SkyEraserActivity && ((SkyEraserActivity) context).discovery;
    }

    public static void addToDiscovery(Context context, String path) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("sky_eraser_discovery", Context.MODE_PRIVATE);
        // Copied, because the set that getStringSet() returns must not be modified.
        Set<String> paths = new HashSet<>(prefs.getStringSet("paths", new HashSet<String>()));
        // A path already in the set is stored once.
        paths.add(path);
        prefs.edit().putStringSet("paths", paths).apply();
    }
}
