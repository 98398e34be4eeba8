/*
 * Runs as a one-time background job that scans the locally stored landscape showcase for any group
 * or landscape flagged new but not yet notified. startWork waits for the host through
 * HostController.runWhenLoaded, keeps the work's completer in a field and moves the scan onto an
 * IOExecutorTask, whose doRun calls checkNewLandscapes. That method logs the outcome to analytics,
 * raises the pending flag and notification when something is found, pushes the next check time
 * forward and completes the future with success.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.task.Task;
import rs.lib.time.Time;

import yo.host.HostController;
import yo.host.model.prefs.AppPrefs;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.notification.NotificationHelper;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Assigned before the IO task starts, so that checkNewLandscapes, running later on the IO
     * thread, can complete the future returned by startWork.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;
    private Task task;

    /**
     * Queues one run under the unique name show_whats_new with KEEP, so a call made while an
     * earlier run is still queued or running is dropped instead of stacking a second check.
     */
    public static void enqueue(Context context) {
        Debug.log("CheckNewLandscapesWorker", "enqueue");

        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class)
                .build();
        workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
    }

    public CheckNewLandscapesWorker(Context context,  WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        final CheckNewLandscapesWorker worker = this;
        Debug.log("CheckNewLandscapesWorker", "startWork");
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                HostController.getInstance().runWhenLoaded(new Runnable() {
                    @Override
                    public void run() {
                        // With the showcase switched off the job completes at once, without
                        // scanning and without moving the stored next-check time.
                        if (!LandscapeShowcaseRepository.sIsEnabled) {
                            completer.set(Result.success());
                            return;
                        }
                        CheckNewLandscapesWorker.this.completer = completer;
                        task = new IOExecutorTask() {
                            @Override
                            protected void doRun() {
                                CheckNewLandscapesWorker.this.checkNewLandscapes();
                            }
                        };
                        task.start();
                    }
                });
                return worker;
            }
        });
    }

    /**
     * Called from io thread
     *
     */
    public void checkNewLandscapes() {
        boolean hasNew = hasNewLandscapes();

        Bundle bundle = new Bundle();
        bundle.putBoolean("have_new", hasNew);
        Platform.getInstance().analytics.logEvent("new_landscapes_check", bundle);

        if (hasNew) {
            // Once set, this flag stops scheduleNewLandscapesCheck in CheckShowcaseVersionWorker
            // from queueing further checks until the user has seen the new landscapes
            // (LocationManager.markAllLandscapesNotified clears it).
            AppPrefs.setBoolean("new_landscapes_notification_pending", true);
            Platform.getInstance().analytics.logEvent("new_landscapes_notif_pending", null);
            NotificationHelper.notifyNewLandscapes(getApplicationContext());
        }

        // The next check time becomes now plus newLandscapesCheckDelay whether or not anything was
        // found; scheduleNewLandscapesCheck in CheckShowcaseVersionWorker compares it with the
        // current time on non-debug installs with version code 644 or above.
        AppPrefs.putLong("new_landscapes_check_gmt", Time.getCurrentGmt() + AppPrefs.newLandscapesCheckDelay);

        completer.set(Result.success());
        Debug.log("CheckNewLandscapesWorker", "finished");
    }

    /**
     * Stops at the first hit. For each group the group-level flags are read first; only when the
     * group itself is not new-and-unnotified are its landscapes checked, each numeric id turned
     * into a key by LandscapeServer.resolvePhotoLandscapeUrl and looked up in
     * LandscapeInfoCollection, where a missing entry is skipped. An empty group list yields false.
     */
    private boolean hasNewLandscapes() {
        long t = System.currentTimeMillis();
        ShowcaseWithGroups showcaseWithGroups = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        boolean hasNew = false;
        for(int i = 0; i < showcaseWithGroups.groups.size(); i++) {
            GroupEntity group = showcaseWithGroups.groups.get(i);
            LocalGroupInfo localGroupInfo = group.localInfo;
            if(localGroupInfo.isNew && !localGroupInfo.isNotified) {
                hasNew = true;
                break;
            }
            for(int j = 0; j < group.serverInfo.landscapes.size(); j++) {
                String id = LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(group.serverInfo.landscapes.get(j).id));
                LandscapeInfo info = landscapeInfoCollection.get(id);
                if(info != null && info.isNew() && !info.isNotified())  {
                    hasNew = true;
                    break;
                }
            }
            // The inner break leaves only the landscape loop; this second break ends the group
            // loop too. Example: if the third landscape of group 0 is new and unnotified, the
            // inner loop breaks at j = 2 and this line stops before group 1 is read.
            if(hasNew ) break;
        }
        Debug.log("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, (System.currentTimeMillis() - t));
        return hasNew;
    }

}
