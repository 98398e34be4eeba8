package yo.widget.util;

import android.widget.RemoteViews;

/**
 * Helpers for RemoteViews of widgets and notifications.
 */
public class WidgetUtils {
    public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
        // Replaces the view's background, drawable included, with a plain ARGB colour.
        views.setInt(viewId, "setBackgroundColor", color);
    }
}
