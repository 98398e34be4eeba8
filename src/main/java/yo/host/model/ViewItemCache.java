package yo.host.model;

import java.util.Map;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Keeps the landscapes the locations show pointing at their files: when landscape files move
 * (old file URL to new), each location's landscape follows.
 */
public class ViewItemCache {
    public void applyMigrationMap(Map<String, String> map) {
        for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) {
            // Locations without a landscape, and landscapes with no entry in the map, are skipped.
            String moved = info.getLandscape() == null ? null : map.get(info.getLandscape());
            if (moved == null) continue;
            info.setLandscape(moved);
            // Each moved location info is applied on its own.
            info.apply();
        }
    }
}
