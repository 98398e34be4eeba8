package yo.lib.skyeraser.ui.animation;

import android.view.View;

public class SplashAnimations {
    /** Fades the view out, then hides it. */
    public static void fadeOut(final View view) {
        // A null view, or one that is not visible, has nothing to fade.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        view.animate().alpha(0).withEndAction(() -> view.setVisibility(View.GONE));
    }
}
