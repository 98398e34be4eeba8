package yo.host;

import android.content.Context;

import rs.lib.Platform;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.WeatherCachePurgeWorker;

/**
 * Starts the app's periodic maintenance: the weather cache purge and the showcase version check
 * (WorkManager), and the appdata purge (at most once a day), which runs after the host's loading,
 * once the saved locations whose landscapes it keeps are read.
 */
public class AppMaintenance {
    public void start() {
        Context context = HostController.getInstance().getContext();
        // Both workers are enqueued on every start().
        WeatherCachePurgeWorker.enqueue(context);
        CheckShowcaseVersionWorker.enqueuePeriodic(context);
        // Posted, so start() returns before the appdata purge begins.
        Platform.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                new AppdataPurger().purge();
            }
        });
    }
}
