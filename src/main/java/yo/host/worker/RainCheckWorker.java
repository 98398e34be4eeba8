/*
 * Runs a one-off delayed rain check for the umbrella reminder. enqueue stores a reason string as
 * input data and queues the run under the unique name weather_alerts_1; cancel and cancelAll
 * remove it by that name. On start the worker marks itself running, waits for the host via
 * HostController.runWhenLoaded and, if the umbrella reminder is on, asks the
 * RainNotificationController to load weather and check for rain, completing when
 * onRainCheckFinished fires. Both completion paths report success and clear running.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.util.Require;

import yo.host.HostController;
import yo.host.model.prefs.NotificationSettings;
import yo.notification.RainNotificationController;

public class RainCheckWorker extends ListenableWorker {
    /**
     * Static and volatile so code on other threads can read whether a rain check run is in
     * progress; set at startWork and cleared on both completion paths.
     */
    public static volatile boolean running;
    private CallbackToFutureAdapter.Completer<Result> completer;

    public static void enqueue(Context context, long deltaMillis, String reason) {
        Debug.log("RainCheckWorker", "enqueue: after %d sec", deltaMillis / 1000);
        WorkManager workManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder()
                .build();
        Data input = new Data.Builder()
                .putString("reason", reason)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RainCheckWorker.class)
                .setInitialDelay(deltaMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(input)
                .build();
        // KEEP means a request already queued under this name wins: a later enqueue with a shorter
        // delay does not move it. The constraints object is empty, so only the delay gates the
        // run.
        workManager.beginUniqueWork("weather_alerts_1", ExistingWorkPolicy.KEEP, request).enqueue();
    }

    public static void cancelAll(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // the unique name enqueue uses
        workManager.cancelUniqueWork("weather_alerts_1");
    }

    public static void cancel(Context context) {
        Debug.log("RainCheckWorker", "cancel");
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("weather_alerts_1");
    }

    public RainCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        running = true;
        final RainCheckWorker worker = this;
        Data input = getInputData();
        // Falls back to Unknown when the input carries no reason; the value is only logged.
        String reason = input != null && input.getString("reason") != null ? input.getString("reason") : "Unknown";
        Debug.log("RainCheckWorker", "startWork: reason=%s", reason);
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(final CallbackToFutureAdapter.Completer<Result> completer) {
                HostController.getInstance().runWhenLoaded(() -> startCheck(completer));
                return worker;
            }

            private void startCheck(final CallbackToFutureAdapter.Completer completer) {
                boolean ok = NotificationSettings.isUmbrellaReminder();
                Require.isTrue(ok, "Notification disabled!");
                if(ok) {
                    // Saved to the field because finish reads the completer from there.
                    RainCheckWorker.this.completer = completer;
                    RainNotificationController notificationController = HostController.getInstance().getRainNotificationController();
                    // once: each run listens for the finish of its own check only
                    notificationController.onRainCheckFinished.addOnce(result -> finish(result));
                    notificationController.loadWeatherAndCheckForRain();
                    return;
                }
                // Reminder off: the work ends as success, so WorkManager does not retry it.
                completer.set(Result.success());
                RainCheckWorker.running = false;
            }

            // The check's Boolean result is not used; the work is reported as success either way.
            private void finish(Boolean result) {
                RainCheckWorker.running = false;
                completer.set(Result.success());
            }
        });
    }
}
