package yo.lib.android.utils;

import android.content.Context;

/**
 * Conversions between the display's density-independent pixels and its pixels.
 */
public class DisplayUtil {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
