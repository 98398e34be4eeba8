/*
 * Gathers into one set the ids of the recent locations, the resolved home and the resolved
 * selection; the set drops duplicates, so a location that is both recent and selected counts once.
 */
package yo.host.model;

import java.util.HashSet;
import java.util.Set;

import yo.host.HostController;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * The locations whose weather the app still uses: home, the selected one and the recents.
 */
public class UsedLocationIdsProvider extends WeatherCache.UsedLocationIdsProvider {
    @Override
    public Set<String> provideUsedLocationIds() {
        LocationManager manager = HostController.getInstance().getModel().getLocationManager();
        Set<String> ids = new HashSet<>(manager.getRecentLocations());
        String homeId = manager.resolveHomeId();
        if (homeId != null) ids.add(homeId);
        String selectedId = manager.getSelectedId();
        if (selectedId != null) ids.add(manager.resolveId(selectedId));
        // Drops a null that a recent entry or resolveId may have put in.
        ids.remove(null);
        return ids;
    }
}
