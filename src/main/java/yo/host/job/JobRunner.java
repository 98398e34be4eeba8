package yo.host.job;

import android.app.job.JobScheduler;
import android.content.Context;

import yo.host.HostController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * Keeps home's weather up to date through the system's job scheduler. start() loads home's current
 * weather and forecast at once (each load downloads only when the cache is out of date). (The
 * jobs themselves - WeatherJobService and the location info jobs - come with the background-work
 * issue.)
 */
public class JobRunner {
    private final Context myContext = HostController.getInstance().getContext();

    /** The system's job scheduler, or null where there is none. */
    public JobScheduler getScheduler() {
        return (JobScheduler) myContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public void start() {
        loadHomeWeather("current");
        loadHomeWeather("forecast");
    }

    private void loadHomeWeather(String requestId) {
        LocationManager manager = HostController.getInstance().getModel().getLocationManager();
        WeatherRequest request = manager.createWeatherRequest(Location.ID_HOME, requestId);
        if (request.getLocationId() == null) return;
        if (WeatherManager.geti().isLoading(request.getLocationId(), requestId, request.getProviderId())) return;
        request.clientItem = "jobRunner";
        request.background = true;
        new WeatherLoadTask(request).start();
    }

    /** Downloads the location's info, in the background (now; through its job later). */
    public void downloadLocationInfo(String locationId, String clientItem) {
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = clientItem;
        request.background = true;
        new LocationInfoDownloadTask(request, HostController.getInstance().getModel().getLocationManager()).start();
    }
}
