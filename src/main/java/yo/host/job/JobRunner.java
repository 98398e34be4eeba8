package yo.host.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import rs.lib.event.EventListener;
import yo.host.HostController;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.NotificationSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * Schedules the background jobs through the system's job scheduler: home's current weather while
 * the ongoing notification shows it and home's forecast while the morning rain warning reads it
 * (WeatherJobService, periodic; they follow the options and home), a location's info
 * (DownloadLocationInfoJobService) and the info of the place at the device's coordinates
 * (DownloadGeoLocationInfoJobService). Job ids stay below 1000 (WorkManager's start there).
 */
public class JobRunner {
    /**
     * Fixed ids. Scheduling again with an id replaces that job's pending entry.
     */
    static final int JOB_CURRENT_WEATHER = 1;
    static final int JOB_FORECAST_WEATHER = 2;
    static final int JOB_GEO_LOCATION_INFO = 3;
    /** Location info jobs take 100..999, by the location id. */
    private static final int JOB_LOCATION_INFO = 100;
    /** The weather server's max-age of current weather and of a forecast. */
    private static final long CURRENT_WEATHER_PERIOD_MS = 30 * 60 * 1000L;
    private static final long FORECAST_WEATHER_PERIOD_MS = 60 * 60 * 1000L;

    private final Context myContext = HostController.getInstance().getContext();
    /**
     * Any change to the options, the notification or the locations re-checks which weather jobs
     * are needed.
     */
    private final EventListener myChangeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            updateWeatherJobs();
        }
    };

    /** The system's job scheduler, or null where there is none. */
    public JobScheduler getScheduler() {
        return (JobScheduler) myContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public void start() {
        OptionsManager.geti().onChange.add(myChangeListener);
        HostController.getInstance().notificationSignal.add(myChangeListener);
        getLocationManager().onChange.add(myChangeListener);
        // Brings the jobs in line with the current state right away, without waiting for a change.
        updateWeatherJobs();
    }

    /** Home's current weather is shown by the ongoing notification. */
    public boolean isCurrentWeatherJobNeeded() {
        return HostController.getInstance().isOngoingNotificationShown();
    }

    /** Home's forecast is read by the morning rain warning. */
    public boolean isForecastWeatherJobNeeded() {
        return NotificationSettings.isUmbrellaReminder();
    }

    /** Drops the weather jobs and schedules the needed ones afresh. */
    public void rescheduleJobs() {
        // Cancelling first means updateWeatherJob finds no pending job, so it schedules the needed
        // jobs again with their current period and extras.
        getScheduler().cancel(JOB_CURRENT_WEATHER);
        getScheduler().cancel(JOB_FORECAST_WEATHER);
        updateWeatherJobs();
    }

    private void updateWeatherJobs() {
        // Without a home, both weather jobs count as not needed and are cancelled.
        boolean haveHome = getLocationManager().resolveHomeId() != null;
        updateWeatherJob(JOB_CURRENT_WEATHER, "current", CURRENT_WEATHER_PERIOD_MS, haveHome && isCurrentWeatherJobNeeded());
        updateWeatherJob(JOB_FORECAST_WEATHER, "forecast", FORECAST_WEATHER_PERIOD_MS, haveHome && isForecastWeatherJobNeeded());
    }

    /** A pending job stays as it is (its period runs on). */
    private void updateWeatherJob(int jobId, String requestId, long period, boolean needed) {
        JobScheduler scheduler = getScheduler();
        boolean pending = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == jobId) pending = true;
        }
        // When the pending state already matches, nothing is done. A changed period therefore
        // takes effect only through rescheduleJobs.
        if (pending == needed) return;
        if (!needed) {
            scheduler.cancel(jobId);
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        // The job stores the home marker, not a resolved id.
        extras.putString("locationId", Location.ID_HOME);
        extras.putString("requestId", requestId);
        extras.putString("clientItem", "jobRunner");
        // The periods of 30 and 60 minutes are above the platform's minimum period of 15 minutes.
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(myContext, WeatherJobService.class))
                .setPeriodic(period)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build());
    }

    /** Downloads the location's info in a job, once the network is there. */
    public void downloadLocationInfo(String locationId, String clientItem) {
        String resolvedId = getLocationManager().resolveId(locationId);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("resolvedId", resolvedId);
        extras.putString("clientItem", clientItem);
        // abs(hashCode % 900) lies in 0..899, so job ids lie in 100..999. For example, hashCode
        // -1234 gives -334, then 334, so the job id is 434. A null id gives 100. Ids that collide
        // share a job, and the newer schedule replaces the older one.
        int jobId = JOB_LOCATION_INFO + (resolvedId == null ? 0 : Math.abs(resolvedId.hashCode() % 900));
        getScheduler().schedule(new JobInfo.Builder(jobId, new ComponentName(myContext, DownloadLocationInfoJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build());
    }

    /** Downloads the info of the place at the device's coordinates in a job; home's weather follows. */
    public void downloadGeoLocationInfo(double latitude, double longitude) {
        PersistableBundle extras = new PersistableBundle();
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);
        // One fixed id, so a newer request replaces a pending one and only the latest coordinates
        // are looked up.
        getScheduler().schedule(new JobInfo.Builder(JOB_GEO_LOCATION_INFO, new ComponentName(myContext, DownloadGeoLocationInfoJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build());
    }

    private LocationManager getLocationManager() {
        // Needs the model, which LoadingTask sets.
        return HostController.getInstance().getModel().getLocationManager();
    }
}
