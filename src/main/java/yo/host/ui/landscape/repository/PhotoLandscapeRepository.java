/*
 * Turns the server's list of photo landscapes for a location into near-landscape items.
 * setLocationInfo must be called first, because loadItems reads the landscape list from that
 * location's server info and passes it to createItems. Each server entry becomes one item, in the
 * server's order, and the landscape server's URL resolvers supply its id and preview.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Debug;

import yo.host.HostController;
import yo.host.model.prefs.DebugFlags;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.NearLandscapeItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class PhotoLandscapeRepository {

    private LocationInfo locationInfo;

    public List<LandscapeItem> loadItems() {
        Debug.log("PhotoLandscapeRepository", "loadItems: started");
        long start = System.currentTimeMillis();

        // Throws a NullPointerException if setLocationInfo was never called, because locationInfo
        // is still null.
        ServerLocationInfo.LandscapeItem[] landscapeItems = locationInfo.getServerInfo().getLandscapeItems();

        List<LandscapeItem> items = new ArrayList<>();

        // process photo landscapes
        List<NearLandscapeItem> photoLandscapeItemList = createItems(landscapeItems);

        Map<String, LandscapeItem> itemsById = new HashMap<>();
        for (LandscapeItem nearLandscapeItem : photoLandscapeItemList) {
            itemsById.put(nearLandscapeItem.id, nearLandscapeItem);
        }

        items.addAll(photoLandscapeItemList);
        Debug.log("PhotoLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - start);

        return items;
    }

    private List<NearLandscapeItem> createItems(ServerLocationInfo.LandscapeItem[] landscapeItems) {

        ArrayList<NearLandscapeItem> items = new ArrayList<>();
        // A location without server landscape items gives an empty list rather than failing.
        if (landscapeItems == null) return items;
        Debug.log("PhotoLandscapeRepository", "init adapter: landscape %d", landscapeItems.length);


        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        HostController.getInstance().getModel().getHostState();
        DebugFlags.isDebug();
        for (int i = 0; i < landscapeItems.length; i++) {

            ServerLocationInfo.LandscapeItem landscapeItem = landscapeItems[i];
            String shortId = landscapeItem.shortId;
            // The resolved URL serves both as the item id and as its geoLocationName.
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(shortId);

            // create view item
            NearLandscapeItem item = new NearLandscapeItem(landscapeId);
            item.title = landscapeItem.name;
            item.geoLocationName = landscapeId;
            item.previewPath = LandscapeServer.resolvePhotoThumbnailUrl(shortId);

            LandscapeInfo landscapeInfo = infoCollection.get(landscapeId);
            // Every photo item is marked near-selected and unlocked, whatever the server data
            // says.
            item.isNearSelected = true;
            item.unlocked = true;


            // The item is flagged as a new location only when the collection already holds info
            // with a manifest for this URL.
            if (landscapeInfo != null && landscapeInfo.hasManifest()) {
                item.isNewLocation = true;
            }

            items.add(item);
        }
        return items;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
}
