package yo.host.ui.weather;

import rs.lib.locale.Localizer;
import yo.host.HostController;
import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;

/**
 * The weather providers of the location that the weather settings screens edit (locationId,
 * which their opener sets; Location.ID_HOME is resolved): kept in the location's server info and
 * saved with it, so its weather requests ask for them. The choices are the default provider (the
 * one YoLibrary.setDefaultProvider names; null lets the server choose) and WeatherProviders.IDS.
 */
public class LocationWeatherSettings {
    /**
     * Static, so it is shared by every instance; the opener sets it before load is called.
     */
    public static String locationId;

    private LocationInfo myInfo;

    public void load() {
        // Resolves ids such as Location.ID_HOME to a real location id.
        String id = HostController.getInstance().getModel().getLocationManager().resolveId(locationId);
        // getProviderId and setProviderId depend on this; myInfo is null before load.
        myInfo = LocationInfoCollection.geti().get(id);
    }

    public LocationInfo getLocationInfo() {
        return myInfo;
    }

    public String getCurrentProviderSummary() {
        return formatProvider(getProviderId("current"));
    }

    public String getForecastProviderSummary() {
        return formatProvider(getProviderId("forecast"));
    }

    /** The provider of the request ("current" or "forecast"). */
    public String getProviderId(String requestId) {
        ServerLocationInfo info = myInfo.getServerInfo();
        return "current".equals(requestId) ? info.getCurrentProviderId() : info.getForecastProviderId();
    }

    /** Stores the provider of the request in the location's info, which saves it. */
    public void setProviderId(String requestId, String providerId) {
        ServerLocationInfo info = myInfo.getServerInfo();
        if ("current".equals(requestId)) info.setCurrentProviderId(providerId);
        else info.setForecastProviderId(providerId);
        // The change is applied and saved only when the setter has left the server info invalid.
        if (!info.isInvalid()) return;
        info.apply();
        // Flags the server part in the delta before the location info is applied.
        myInfo.requestDelta().server = true;
        myInfo.apply();
    }

    /** The providers offered: the default one first. */
    public static String[] getProviderIds() {
        String[] ids = new String[WeatherProviders.IDS.length + 1];
        // Null while no default provider is set; the server then chooses.
        ids[0] = YoLibrary.getDefaultProvider();
        // With 3 providers this gives 4 ids, the default at index 0.
        System.arraycopy(WeatherProviders.IDS, 0, ids, 1, WeatherProviders.IDS.length);
        return ids;
    }

    public static String formatProvider(String providerId) {
        // Both null and the default provider's id show as "Default".
        if (providerId == null || providerId.equals(YoLibrary.getDefaultProvider())) return Localizer.localize("Default");
        return providerId;
    }
}
