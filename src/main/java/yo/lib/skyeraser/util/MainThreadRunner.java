package yo.lib.skyeraser.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the runnable later on the main thread. */
    public static void post(Runnable runnable) {
        // Queued even when called from the main thread, so it runs after the current work.
        handler.post(runnable);
    }
}
