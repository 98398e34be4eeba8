package yo.host.model;

import yo.host.billing.StoreModel;
import yo.lib.AppSession;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.ui.weather.WeatherIconPicker;

/**
 * What the host has loaded: the user's locations, the licence, the host state and the weather
 * icon picker; plus the edition and channel of the build and the languages the app is translated
 * to.
 */
public class HostModel {
    public enum Edition {
        FREE, UNLIMITED
    }

    public enum Channel {
        PLAY_STORE, BETA, AMAZON
    }

    /**
     * Static and null until set. A null edition counts as not unlimited, so ads show and the
     * version counts as free.
     */
    public static Edition edition;
    /** The languages of R.raw.locale. */
    public static final String[] supportedLanguages = {"en", "ru"};

    /**
     * One model, with these parts, is built by each LoadingTask run.
     */
    private final LocationManager myLocationManager = new LocationManager();
    private final LicenseManager myLicenseManager = new LicenseManager();
    /**
     * HostState only stores the model here, so it does not matter that the model is not fully
     * built yet.
     */
    private final HostState myHostState = new HostState(this);
    private final WeatherIconPicker myIconPicker = new WeatherIconPicker();
    private final StoreModel myStoreModel = new StoreModel();
    private final ViewItemCache myViewItemCache = new ViewItemCache();

    /** Ads are shown in editions other than the unlimited one. */
    public static boolean isAdEnabled() {
        // Also true while edition is still null.
        return edition != Edition.UNLIMITED;
    }

    /** The weather variant of the app (its own name and folders), not the default one. */
    public static boolean isWeather() {
        return !AppSession.isDefaultApp();
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public LicenseManager getLicenseManager() {
        return myLicenseManager;
    }

    public HostState getHostState() {
        return myHostState;
    }

    public WeatherIconPicker getIconPicker() {
        return myIconPicker;
    }

    public StoreModel getStoreModel() {
        return myStoreModel;
    }

    public ViewItemCache getViewItemCache() {
        return myViewItemCache;
    }

    /** The landscape chosen for the location (home resolved), or null for the app's default. */
    public String findLandscapeId(String locationId) {
        // resolveId turns the home marker into the home's real id. An id that is unknown to the
        // collection gives null.
        LocationInfo info = LocationInfoCollection.geti().get(myLocationManager.resolveId(locationId));
        return info == null ? null : info.resolveLandscapeId();
    }
}
