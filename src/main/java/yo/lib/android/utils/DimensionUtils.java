/*
 * Converts between pixels and density-independent pixels by dividing or multiplying by the display
 * density, rounding to the nearest integer.
 */
package yo.lib.android.utils;

import android.content.Context;
import android.content.res.Resources;

public class DimensionUtils {
    /**
     * A 36 px dimension at density 1.5 gives 24.
     */
    public static int toDp(Resources resources, int resId) {
        return Math.round(resources.getDimension(resId) / resources.getDisplayMetrics().density);
    }

    /**
     * 24 dp at density 3.0 gives 72 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Pixels in dp: 48 px at density 2.0 give 24. */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
