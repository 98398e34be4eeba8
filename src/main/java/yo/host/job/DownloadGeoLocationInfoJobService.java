/*
 * Runs a scheduled job that carries a latitude and longitude. Once the host is loaded, it
 * downloads location info for those coordinates in the background and hands the result to the
 * geo-location monitor. It then refreshes current and forecast weather for the home location where
 * the job runner asks for it. Each running job is tracked in jobItems by job id from runJob until
 * finishJob or onStopJob removes it. Completion reaches the system only through finishJob, which
 * waits for the host to finish its work before calling jobFinished.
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
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.host.HostController;
import yo.host.geo.GeoLocationMonitor;
import yo.host.location.ConfigFlags;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

@TargetApi(21)
public class DownloadGeoLocationInfoJobService extends JobService {
    /**
     * Maps a job id to its parameters and download task. An entry lives only between runJob and
     * whichever of finishJob or onStopJob runs first, so the later one finds nothing.
     */
    private HashMap<Integer, GeoJobItem> jobItems = new HashMap<>();

    /**
     * The work is not done here but in a Runnable given to HostController.runWhenLoaded, so runJob
     * runs against the host's model.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Debug.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + params.getJobId());
        HostController host = HostController.getInstance();
        host.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                runJob(params);
            }
        });
        // Returning true tells JobScheduler the job keeps running after this method returns, so
        // jobFinished must be called later, which finishJob does.
        return true;
    }

    /**
     * Downloads the location info for the coordinates stored in the job extras,
     * then updates current and forecast weather if needed.
     */
    public void runJob(final JobParameters params) {
        final int jobId = params.getJobId();
        final PersistableBundle extras = params.getExtras();
        // getDouble yields 0.0 for an absent key, so a missing coordinate passes the NaN check
        // below and is used as 0.0.
        double lat = extras.getDouble("latitude");
        double lon = extras.getDouble("longitude");
        if (Double.isNaN(lat) || Double.isNaN(lon)) throw new RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon);
        // The fixed coordinates replace the bundle values only after the NaN check, so that check
        // still applies to the job's own extras.
        if (ConfigFlags.useFixedLocation) {
            lat = ConfigFlags.fixedLatitude;
            lon = ConfigFlags.fixedLongitude;
        }

        final GeoJobItem geoJobItem = new GeoJobItem();
        geoJobItem.params = params;
        // Registered before the task starts, so onStopJob can find and cancel the download while
        // it runs.
        jobItems.put(jobId, geoJobItem);

        final LocationManager lm = HostController.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest r = new ServerLocationInfoRequest(null);
        // The request takes floats, so the doubles lose precision here; for example 55.755826
        // becomes about 55.75583.
        r.setCoordinates((float)lat, (float)lon);
        r.setBackground(true);
        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(r, lm);
        geoJobItem.task = task;
        task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                handleFinish((Event) event);
            }

            public void handleFinish(Event event) {
                Debug.log("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Debug.log("error=" + task.getError());
                }
                task.onFinishSignal.remove(this);
                // A cancelled task comes from onStopJob, which has already removed the item, so
                // nothing more is reported to the system.
                if (task.isCancelled()) return;

                if (task.isSuccess()) {
                    // pass the downloaded info to the geo-location monitor
                    LocationInfo info = task.getInfo();
                    ((GeoLocationMonitor) lm.getGeoLocationMonitor()).updateLocationInfo(task.getRequest().getLatitude(), task.getRequest().getLongitude(), info);

                    // run jobs to update current and forecast weather if needed
                    CompositeTask compositeWeatherTask = new CompositeTask();
                    compositeWeatherTask.setName("geojob.compositeTask.weather");
                    JobRunner jobRunner = HostController.getInstance().getJobRunner();
                    // Each weather part is added only when the job runner reports it is needed,
                    // and both refresh the home location.
                    if (jobRunner.isCurrentWeatherJobNeeded()) compositeWeatherTask.add(createWeatherTask("current"));
                    if (jobRunner.isForecastWeatherJobNeeded()) compositeWeatherTask.add(createWeatherTask("forecast"));

                    compositeWeatherTask.onFinishCallback = new Task.FinishCallback() {
                        @Override
                        public void onFinish(TaskEvent e) {
                            // Only the location download's error decides rescheduling here; errors
                            // from the weather tasks are only logged.
                            boolean needsReschedule = task.getError() != null;
                            finishJob(jobId, needsReschedule);
                        }
                    };

                    // Once every added weather task has called done(), the finish callback above
                    // ends the job.
                    compositeWeatherTask.start();

                } else {
                    // An unsuccessful download ends the job and asks for a reschedule only when it
                    // carries an error; with no error it ends without one.
                    finishJob(jobId, task.getError() != null);
                }
            }
        });

        Debug.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
    }

    /**
     * Builds a ManualTask for one home weather refresh of the given request id, "current" or
     * "forecast". It completes when the cached entity is already updated, when the same load is
     * already running, or when a new load finishes with or without error.
     */
    private ManualTask createWeatherTask(final String requestId) {
        final ManualTask result = new ManualTask();
        // Started at once so the composite sees it running; it completes only through
        // result.done() in the callback below, which may fire after this method returns.
        result.start();

        LocationManager lm = HostController.getInstance().getModel().getLocationManager();
        final String locationId = Location.ID_HOME;
        lm.findBestTransientWeatherEntity(false, requestId, new WeatherCacheEntity.Callback() {
            @Override
            public void run(WeatherCacheEntity e) {
                if (Debug.isDebug) {
                    Debug.log("DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + requestId + ", entity: " +
                                                    (e == null ? "null" : "updated=" + e.isUpdated() + ", location=" + e.getLocationId()));
                    Debug.log("request=" + requestId + ", good weather entity not found, instantly update weather");
                }

                // An updated transient entity means the weather is fresh enough, so no load
                // starts.
                if (e != null && e.isUpdated()) {
                    result.done();
                    return;
                }

                WeatherRequest r = HostController.getInstance().getModel().getLocationManager().createWeatherRequest(locationId, requestId);
                r.background = true;
                r.clientItem = "geoJob";

                // A load already in progress is not duplicated. This task completes without
                // waiting for that load.
                // the resolved id: a running load of home is known by it, not by "#home"
                if (WeatherManager.geti().isLoading(r.getLocationId(), requestId, r.getProviderId())) {
                    // This request is already being loaded
                    result.done();
                    return;
                }

                WeatherLoadTask task = new WeatherLoadTask(r);
                task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
                task.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Object event) {
                        handleFinish((Event)event);
                    }

                    public void handleFinish(Event event) {
                        WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
                        Debug.log("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + task.getRequest());
                        if (task.getError() != null) {
                            Debug.log("error=" + task.getError());
                        }
                        task.onFinishSignal.remove(this);
                        // The ManualTask completes even when the load failed, so a weather error
                        // never keeps the composite from finishing.
                        result.done();
                    }
                });
                task.start();
            }
        });

        return result;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Debug.log("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        // Removing the entry first turns a later finishJob for this id into a logged no-op.
        GeoJobItem jobItem = jobItems.remove(jobId);
        if (jobItem != null && jobItem.task != null) {
            jobItem.task.cancel();
        }
        // Returning false means the system does not reschedule the stopped job.
        return false;
    }

    /**
     * Drops the job's entry and, once the host reports its work finished, calls jobFinished. A
     * needsReschedule of true asks JobScheduler to run the job again under its back-off policy.
     */
    private void finishJob(final int jobId, final boolean needsReschedule) {
        final GeoJobItem item = jobItems.remove(jobId);
        // No entry means onStopJob already handled this job, so jobFinished is not called for it.
        if (item == null) {
            Debug.error("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Debug.log("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
        HostController hostController = HostController.getInstance();
        hostController.runWhenWorkFinished(new Runnable() {
            @Override
            public void run() {
                Debug.log("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needsReschedule);
                jobFinished(item.params, needsReschedule);
            }
        });
    }

    /**
     * Per-job state: the parameters later passed to jobFinished and the download task that
     * onStopJob cancels.
     */
    private static class GeoJobItem {
        public JobParameters params;
        public LocationInfoDownloadTask task;
    }
}
