package yo.host;

import yo.host.worker.WeatherCachePurgeWorker;

/**
 * Enqueues the app's periodic maintenance: the weather cache purge. (The showcase version check
 * and the appdata purge join it with the background-work issue: CheckShowcaseVersionWorker and
 * AppdataPurger wait for the landscape classes they use.)
 */
public class AppMaintenance {
    public void start() {
        WeatherCachePurgeWorker.enqueue(HostController.getInstance().getContext());
    }
}
