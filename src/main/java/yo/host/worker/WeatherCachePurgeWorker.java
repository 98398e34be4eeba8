/*
 * Periodically purges the weather cache: enqueue schedules a repeating job, and each run, once
 * HostController.runWhenLoaded lets it proceed, starts a WeatherCachePurgeTask and completes the
 * work from the task's finish signal.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.HostController;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;

public class WeatherCachePurgeWorker extends ListenableWorker {

    private WeatherCachePurgeTask task;
    /**
     * Set just before startTask so the finish listener can complete the future.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;

    public static void enqueue(Context context) {
        Debug.log("WeatherCachePurgeWorker", "enqueue");

        // Repeats every 8 days, or every 45 minutes in debug builds, with no constraints; KEEP
        // leaves an existing schedule under weather_cache in place, so repeated calls do not reset
        // the period.
        long deltaTime = Debug.isDebug ? 45 : 8;
        TimeUnit u = Debug.isDebug ? TimeUnit.MINUTES : TimeUnit.DAYS;
        Constraints constraints = new Constraints.Builder()
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, deltaTime, u)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public WeatherCachePurgeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        final WeatherCachePurgeWorker worker = this;
        Debug.log("WeatherCachePurgeWorker", "startWork");

        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(final CallbackToFutureAdapter.Completer<Result> completer) {
                HostController.getInstance().runWhenLoaded(new Runnable() {
                    @Override
                    public void run() {
                        WeatherCachePurgeWorker.this.completer = completer;
                        startTask();
                    }
                });
                return worker;
            }
        });
    }

    private void startTask() {
        Debug.log("WeatherCachePurgeWorker", "startTask");

        // The listener is added before start so the finish signal is observed.
        task = new WeatherCachePurgeTask();
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object rsEvent) {
                onFinished((Event)rsEvent);
            }

            // Success is set on every finish without reading the task's error, so a failed purge
            // is not retried and waits for the next period.
            public void onFinished(Event e) {
                Debug.log("WeatherCachePurgeWorker", "finished");
                completer.set(Result.success());
            }
        });
        task.start();
    }
}
