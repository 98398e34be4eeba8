/*
 * Runs a scheduled job that loads weather for a location id and request id taken from the job
 * extras, unless cached weather is already up to date. A null or empty bundle, missing ids, or an
 * id that does not resolve make the job runner reschedule all jobs, and the job then ends without
 * a retry. For home with geo-location enabled, freshness is judged by the best transient entity;
 * otherwise it comes from the weather cache. A started load is tracked in jobItems until
 * finishJob, which waits for host work, or onStopJob removes it.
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
import rs.lib.task.TaskEvent;
import rs.lib.util.Require;

import yo.host.HostController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

@TargetApi(21)
public class WeatherJobService extends JobService {
    /**
     * Holds only jobs whose weather load actually started. Early exits call jobFinished directly
     * without an entry here.
     */
    private HashMap<Integer, WeatherJobItem> jobItems = new HashMap<>();

    @Override
    public boolean onStartJob(final JobParameters params) {
        HostController host = HostController.getInstance();
        host.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                runJob(params);
            }
        });
        // Returning true keeps the job open until jobFinished is called on one of the paths in
        // runJob or startWeatherLoad.
        return true;
    }

    /**
     * Loads the weather for the location and request stored in the job extras,
     * unless the cached weather is still up to date.
     */
    public void runJob(final JobParameters params) {
        final int jobId = params.getJobId();
        PersistableBundle extras = params.getExtras();

        try {
            // An empty bundle only triggers rescheduleJobs here; execution goes on, the ids read
            // below come back null, and the null check ends the job.
            if (extras.isEmpty()) {
                Debug.error("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                JobRunner jobRunner = HostController.getInstance().getJobRunner();
                jobRunner.rescheduleJobs();
            }
        }
        catch (NullPointerException e) {
            // extras may be null
            Debug.error("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            // With null extras the getString calls below throw again, and that catch ends the job.
            JobRunner jobRunner = HostController.getInstance().getJobRunner();
            jobRunner.rescheduleJobs();
        }

        final String locationId;
        final String requestId;
        final String clientItem;
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItem = extras.getString("clientItem");
        } catch (NullPointerException e) {
            Debug.error("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()",
                "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Debug.getLog() +
                "\ncaused by...\n" + Require.stackTrace(e));
            JobRunner jobRunner = HostController.getInstance().getJobRunner();
            jobRunner.rescheduleJobs();
            // The job was never put into jobItems, so it is ended directly, and false means the
            // system does not retry it.
            jobFinished(params, false);
            return;
        }
        // A missing location or request id, or a location that does not resolve, is handled like a
        // broken bundle: reschedule all jobs and drop this one.
        if (locationId == null || requestId == null || HostController.getInstance().getModel().getLocationManager().resolveId(locationId) == null) {
            // For example, a job with locationId "#home" but no requestId ends here without a
            // load.
            Debug.error("Jobs.WeatherJobService.onStartJob(), locationId=null",
                            "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Debug.getLog());
            JobRunner jobRunner = HostController.getInstance().getJobRunner();
            jobRunner.rescheduleJobs();
            jobFinished(params, false);
            return;
        }

        LocationManager lm = HostController.getInstance().getModel().getLocationManager();
        WeatherRequest request = lm.createWeatherRequest(locationId, requestId);
        // Home with geo-location enabled is judged by the best transient entity, found
        // asynchronously, instead of the cache entry for the request.
        if (Location.ID_HOME.equals(locationId) && lm.isGeoLocationEnabled()) {
            lm.findBestTransientWeatherEntity(true, requestId, new WeatherCacheEntity.Callback() {
                @Override
                public void run(WeatherCacheEntity e) {
                    if (e != null && e.isUpdated()) {
                        // Up-to-date weather ends the job without a load or a reschedule.
                        jobFinished(params, false);
                    }
                    else startWeatherLoad(params, locationId, requestId, clientItem);
                }
            });
        }
        else {
            // The request built above is used only for this cache lookup; startWeatherLoad builds
            // its own.
            WeatherCacheEntity e = WeatherManager.geti().getCache().getEntity(request, false);
            if (e != null && e.isUpdated()) {
                jobFinished(params, false);
            }
            else startWeatherLoad(params, locationId, requestId, clientItem);
        }

    }

    /**
     * Starts the weather load for the job unless an identical load is already running, in which
     * case the job ends at once without waiting for it.
     */
    private void startWeatherLoad(JobParameters params, String locationId, String requestId, String clientItem) {
        LocationManager lm = HostController.getInstance().getModel().getLocationManager();

        final int jobId = params.getJobId();

        WeatherRequest request = lm.createWeatherRequest(locationId, requestId);

        // the resolved id: a running load of home is known by it, not by "#home"
        if (WeatherManager.geti().isLoading(request.getLocationId(), requestId, request.getProviderId())) {
            // This request is already being loaded
            jobFinished(params, false);
            return;
        }

        final WeatherJobItem jobItem = new WeatherJobItem();
        jobItem.params = params;
        // Added only after the duplicate check, so the early exit above leaves no stale entry, and
        // before the start, so onStopJob can cancel.
        jobItems.put(jobId, jobItem);

        request.background = true;
        request.clientItem = clientItem;

        final WeatherLoadTask chainTask = new WeatherLoadTask(request);
        jobItem.task = chainTask;
        chainTask.setName(chainTask.getName() + ", from WeatherJobService");
        chainTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                handleFinish((Event) event);
            }

            public void handleFinish(Event event) {
                WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
                task.onFinishSignal.remove(this);
                // A cancelled task comes from onStopJob, which already removed the entry and told
                // the system not to retry.
                if (task.isCancelled()) return;

                // A load error asks JobScheduler to run the job again; a clean finish ends it.
                boolean needsReschedule = task.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });

        chainTask.start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        int jobId = params.getJobId();
        WeatherJobItem jobItem = jobItems.remove(jobId);
        if (jobItem != null && jobItem.task != null) {
            jobItem.task.cancel();
        }
        // Returning false means the system does not reschedule the stopped job.
        return false;
    }

    private void finishJob(final int jobId, final boolean needsReschedule) {
        final WeatherJobItem item = jobItems.remove(jobId);
        // No entry means onStopJob already removed the job, so jobFinished is not called.
        if (item == null) {
            Debug.error("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + Debug.getLog());
            return;
        }

        HostController hostController = HostController.getInstance();
        // jobFinished waits until the host reports its work finished.
        hostController.runWhenWorkFinished(new Runnable() {
            @Override
            public void run() {
                jobFinished(item.params, needsReschedule);
            }
        });
    }

    /**
     * Per-job state: the parameters for jobFinished and the weather task that onStopJob cancels.
     */
    private static class WeatherJobItem {
        public JobParameters params;
        public WeatherLoadTask task;
    }
}
