/*
 * Runs a scheduled job that downloads location info in the background for a resolved location id
 * taken from the job extras. The download is tagged with the extras' client item. The work waits
 * until the host is loaded. Each running job is tracked in jobItems by job id until finishJob or
 * onStopJob removes it. finishJob reports completion, with a reschedule request when the download
 * ended in error, after the host reports its work finished.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.HostController;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

@TargetApi(21)
public class DownloadLocationInfoJobService extends JobService {
    /**
     * Maps a job id to its parameters and download task. An entry is added in runJob and removed
     * by the first of finishJob or onStopJob.
     */
    private HashMap<Integer, LocationJobItem> jobItems = new HashMap<>();

    @Override
    public boolean onStartJob(final JobParameters params) {
        Debug.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + params.getJobId());
        HostController host = HostController.getInstance();
        host.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                runJob(params);
            }
        });
        // Returning true keeps the job open after this method returns until finishJob calls
        // jobFinished.
        return true;
    }

    /**
     * Downloads the location info for the resolved id stored in the job extras.
     */
    public void runJob(final JobParameters params) {
        final int jobId = params.getJobId();
        PersistableBundle extras = params.getExtras();
        // getString gives null for an absent key, and that null is passed straight into the
        // request.
        final String resolvedId = extras.getString("resolvedId");
        final String clientItem = extras.getString("clientItem");

        final LocationJobItem locationJobItem = new LocationJobItem();
        locationJobItem.params = params;
        // Registered before the task starts, so onStopJob can cancel the download while it runs.
        jobItems.put(jobId, locationJobItem);

        LocationManager m = HostController.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest r = new ServerLocationInfoRequest(resolvedId);
        r.background = true;
        r.clientItem = clientItem;
        final LocationInfoDownloadTask chainTask = new LocationInfoDownloadTask(r, m);
        locationJobItem.task = chainTask;
        chainTask.setName(chainTask.getName() + ", from DownloadLocationInfoJobService");
        chainTask.onFinishSignal.add(new EventListener() {

            @Override
            public void onEvent(Object event) {
                handleFinish((Event)event);
            }

            public void handleFinish(Event event) {
                Debug.log("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + chainTask.getRequest());
                if (chainTask.getError() != null) {
                    Debug.log("error=" + chainTask.getError());
                }
                chainTask.onFinishSignal.remove(this);
                // A cancelled task comes from onStopJob, which already removed the entry, so the
                // system is not told again.
                if (chainTask.isCancelled()) return;

                // Any download error asks JobScheduler to run the job again; success or an
                // error-free failure ends it for good.
                boolean needsReschedule = chainTask.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });

        Debug.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        chainTask.start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Debug.log("DownloadLocationInfoJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        LocationJobItem jobItem = jobItems.remove(jobId);
        if (jobItem != null && jobItem.task != null) {
            jobItem.task.cancel();
        }
        // Returning false means the system does not reschedule the stopped job.
        return false;
    }

    private void finishJob(final int jobId, final boolean needsReschedule) {
        final LocationJobItem item = jobItems.remove(jobId);
        // No entry means onStopJob already handled this job, so jobFinished is skipped.
        if (item == null) {
            Debug.error("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Debug.log("DownloadLocationInfoJobService, Waiting for Host to finish work");
        HostController hostController = HostController.getInstance();
        // jobFinished is held back until the host reports its work finished.
        hostController.runWhenWorkFinished(new Runnable() {
            @Override
            public void run() {
                Debug.log("DownloadLocationInfoJobService, Host.onWorkFinished()");
                jobFinished(item.params, needsReschedule);
            }
        });
    }

    /**
     * Per-job state: the parameters passed to jobFinished and the task that onStopJob cancels.
     */
    private static class LocationJobItem {
        public JobParameters params;
        public LocationInfoDownloadTask task;
    }
}
