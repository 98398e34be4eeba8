/*
 * Loads a drawable and tints it with a color, returning a separate drawable instance.
 */
package yo.lib.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    public static final Drawable getTintedDrawable(Context context, int resourceId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        return tintDrawable(drawable, color);
    }

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        // Wrapping and then mutating keeps the tint off other drawables loaded from the same
        // resource.
        drawable = DrawableCompat.wrap(drawable);
        drawable = drawable.mutate();
        DrawableCompat.setTint(drawable, color);
        // Returns a fresh instance built from the mutated drawable's constant state rather than
        // the tinted object itself.
        return drawable.getConstantState().newDrawable();
    }
}
