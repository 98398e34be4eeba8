package yo.lib.skyeraser.util;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class WindowUtils {
    /**
     * Lets the window draw behind the status bar and the navigation bar; the root keeps its content
     * clear of the bars it is asked to (top for the status bar, bottom for the navigation bar).
     */
    public static void setupEdgeToEdge(Activity activity, ViewGroup root, final boolean statusBar, final boolean navigationBar) {
        // Content goes under the bars. The listener below gives the padding back.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Left and right are always padded. Top and bottom are padded only for the bars asked
            // for.
            view.setPadding(bars.left, statusBar ? bars.top : 0, bars.right, navigationBar ? bars.bottom : 0);
            // Passed on unconsumed, so the children see them too.
            return insets;
        });
    }
}
