/*
 * Collects the landscape organizer's launch options from an argument bundle and works out which
 * location the organizer shows. fromArgs reads the keys and resolves the location info. Outside
 * selection mode it then checks whether home is geo-located and whether the geo city differs from
 * the last stored city. isChangedFrom compares two such snapshots by resolved location and
 * geo-home flag.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import rs.lib.Debug;
import rs.lib.util.Require;
import yo.host.HostController;
import yo.host.model.location.LocationStore;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerParams {
    public boolean scrollToMiddle;
    public boolean scrollToSelected;
    public boolean showDefaultLandscape;
    public String scrollToLandscape;
    public String currentLandscapeId;
    public String locationId;
    public String resolvedLocationId;
    public String selectedLandscapeId;
    public LocationInfo resolvedLocationInfo;
    public boolean editEnabled;
    public boolean openEnabled;
    public boolean openCameraEnabled;
    public boolean galleryAndCameraDiscovery;
    public boolean showNew;

    /**
     * Both geo flags stay false in selection mode, because fromArgs skips the geo check then.
     */
    public boolean isNewGeoLocation;
    public boolean isGeoLocationHome;
    public boolean selectionMode;

    /**
     * Reads organizer options from the bundle (none: all defaults); the boolean defaults (scroll
     * to selected, open and camera enabled) are true when the key is absent.
     */
    public static LandscapeOrganizerParams fromArgs(Bundle args) {
        if (args == null) args = Bundle.EMPTY;
        LandscapeOrganizerParams result = new LandscapeOrganizerParams();
        result.currentLandscapeId = args.getString("extra_current_landscape", null);
        result.scrollToLandscape = args.getString("extra_scroll_to_landscape", null);
        result.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false);
        result.scrollToSelected = args.getBoolean("extra_scroll_to_selected", true);
        result.showNew = args.getBoolean("extra_show_new", false);
        // These keys are read without a default, so an absent key yields null.
        result.locationId = args.getString("locationId");
        result.resolvedLocationId = args.getString("resolvedLocationId");
        result.showDefaultLandscape = args.getBoolean("extra_show_default_landscape", false);
        result.selectedLandscapeId = args.getString("selectedLandscapeId");
        result.editEnabled = args.getBoolean("extra_edit_enabled", false);
        result.openEnabled = args.getBoolean("openEnabled", true);
        result.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true);
        result.galleryAndCameraDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false);

        // Runs after resolvedLocationId has been read, because the lookup depends on it.
        result.resolveLocationInfo();

        LocationManager lm = HostController.getInstance().getModel().getLocationManager();
        result.selectionMode = args.getBoolean("extra_landscape_selection_mode", false);
        if (!result.selectionMode) {
            // Home counts as geo-located only when the selected location is the home entry and
            // geo-location is enabled.
            result.isGeoLocationHome = Location.ID_HOME.equals(lm.getSelectedId()) && lm.isGeoLocationEnabled();
        }

        if (result.isGeoLocationHome) {
            String geoLocationId = lm.getGeoLocationInfo().getLocationId();
            String geoCityId = null;
            if (geoLocationId != null) {
                geoCityId = lm.resolveCityId(geoLocationId);
            }
            String lastCityId = LocationStore.getLastCityId();
            // For example, last city "c1" and geo city "c2" give true, while no stored last city
            // gives false.
            result.isNewGeoLocation = lastCityId != null && !Require.equal(lastCityId, geoCityId);
            Debug.log("LandscapeOrganizerParams.init(), lastCityId=" + lastCityId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + result.isNewGeoLocation);
        }

        if (Debug.isDebug) {
            Debug.log("LandscapeOrganizerParams", "fromArgs: selectedId=%s, showNew=%b, discovery=%b", result.selectedLandscapeId, result.showNew, result.galleryAndCameraDiscovery);
        }

        return result;
    }

    /**
     * Picks the location by resolvedLocationId, else resolves the selected location, then swaps it
     * for its city entry when the server info names a city (and the city's info is there).
     */
    private void resolveLocationInfo() {
        LocationInfo info;
        // Without an explicit resolved id, the organizer follows the location currently selected
        // in the manager.
        if (resolvedLocationId == null) {
            LocationManager lm = HostController.getInstance().getModel().getLocationManager();
            String id = lm.resolveId(lm.getSelectedId());
            info = LocationInfoCollection.geti().get(id);
        }
        else {
            info = LocationInfoCollection.geti().get(resolvedLocationId);
        }
        // a location whose info is not there yet has no server info: no name, nothing near it
        if (info == null) info = new LocationInfo(null);

        String cityId = info.getServerInfo().getCityId();
        if (cityId != null && LocationInfoCollection.geti().get(cityId) != null) {
            info = LocationInfoCollection.geti().get(cityId);
        }

        resolvedLocationInfo = info;
    }

    public boolean isChangedFrom(LandscapeOrganizerParams old) {
        // fromArgs sets resolvedLocationInfo on both objects, so a different location id or a
        // flipped geo-home flag counts as a change.
        return !resolvedLocationInfo.getId().equals(old.resolvedLocationInfo.getId()) || isGeoLocationHome != old.isGeoLocationHome;
    }
}
