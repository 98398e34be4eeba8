/*
 * Refreshes the landscape showcase in the background and, after a successful refresh, decides
 * whether to queue CheckNewLandscapesWorker. enqueuePeriodic sets up the regular run and
 * enqueueAfter a delayed one-off run, both under the unique name showcase. Each run waits for the
 * host via HostController.runWhenLoaded, starts the repository's update task and completes the
 * work from that task's finish listener: retry when the task reports an error, success otherwise.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Handler;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.time.Time;
import rs.lib.util.Require;

import yo.host.HostController;
import yo.host.model.prefs.AppPrefs;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {

    private Handler handler = Platform.getInstance().getHandler();
    private Task task;

    /**
     * REPLACE cancels whatever work is still pending under the name showcase and puts this delayed
     * one-off run in its place; the delay is in milliseconds.
     */
    public static void enqueueAfter(long delayMillis, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
        .build();
        workManager.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    public static void enqueuePeriodic(Context context) {
        Debug.log("CheckShowcaseVersionWorker", "enqueue");

        // Runs every 25 hours, or every 60 minutes in debug builds, and only while a network
        // connection is available; KEEP leaves an already scheduled periodic request and its
        // timing untouched when this is called again.
        long deltaTime = Debug.isDebug ? 60 : 25;
        TimeUnit u = Debug.isDebug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, deltaTime, u)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public CheckShowcaseVersionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override

    public ListenableFuture<Result> startWork() {
        final CheckShowcaseVersionWorker worker = this;


        Debug.log("CheckShowcaseVersionWorker", "startWork");
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                HostController.getInstance().runWhenLoaded(new Runnable() {
                    @Override
                    public void run() {
                        checkForUpdates(completer);
                    }
                });
                return worker;
            }
        });
    }

    private void checkForUpdates(final CallbackToFutureAdapter.Completer<Result> completer) {
        Debug.log("CheckShowcaseVersionWorker", "checkForUpdates: ...");

        // task is non-null only while an update is in flight: it is set below and cleared in the
        // finish listener before the result is reported.
        Require.isTrue(task == null, "Task is already running");

        if(task != null) {
            completer.set(Result.success());
            return;
        }

        if(!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }

        task = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        // The listener is attached before the task is started, so its finish signal is observed.
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object rsEvent) {
                onFinished((Event)rsEvent);
            }

            public void onFinished(Event e) {
                Require.notNull(task, "task is null");
                if(task == null) {
                    completer.set(Result.success());
                    return;
                }
                Task t = task;
                task = null;
                boolean ok = t.getError() == null;
                Debug.log("CheckShowcaseVersionWorker", "doCheckForUpdates: finished ok=%b", ok);
                if(!ok) {
                    // Retry makes WorkManager run the work again later under its backoff policy;
                    // the new-landscape check is only considered after a successful refresh.
                    completer.set(Result.retry());

                } else {
                    scheduleNewLandscapesCheck();

                    completer.set(Result.success());

                }
            }
        });
        // If the repository hands back a task that is already running, it is not restarted; the
        // listener added above still completes this work when that task finishes.
        if(!task.isRunning()) {
            task.start();
        }
    }

    private void scheduleNewLandscapesCheck() {
        if(!LandscapeShowcaseRepository.sIsEnabled) {
            return;
        }
        if(AppPrefs.getBoolean("new_landscapes_notification_pending", false)) {
            return; // notification is already pending
        }
        long currentTimeGMT = Time.getCurrentGmt();

        // A stored 0 means no check time yet, so now plus newLandscapesCheckDelay is stored and,
        // on installs with version code 644 or above, the comparison below returns without
        // queuing. Example: a first success at time T stores T + delay and returns; a later
        // success at or after T + delay enqueues CheckNewLandscapesWorker.
        long t = AppPrefs.getLong("new_landscapes_check_gmt", 0);
        if(t == 0) {
            // first check
            t = currentTimeGMT + AppPrefs.newLandscapesCheckDelay;
            AppPrefs.putLong("new_landscapes_check_gmt", t);
        }
        long delayTime;
        // Debug builds and installs below 644 use the current time as the threshold, so they
        // enqueue the check after every successful refresh unless a notification is pending.
        if(Debug.isDebug) {
            delayTime = currentTimeGMT;
        } else if(AppPrefs.getInstallVersionCode() >= 644) {
            delayTime = t;
        } else {
            delayTime = currentTimeGMT;
        }

        if(currentTimeGMT < delayTime) {
            // check is not scheduled
            return;
        }
        // If a check is already queued or running, the KEEP policy in
        // CheckNewLandscapesWorker.enqueue drops this request.
        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }
}
