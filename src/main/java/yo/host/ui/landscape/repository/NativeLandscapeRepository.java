/*
 * Builds the built-in landscape items for the landscape picker. applyState copies the display
 * options, and loadItems turns each native landscape id into an item with a localized title and a
 * thumbnail URL. When a resolved location is known and the default entry is enabled, a
 * location-default item comes before the built-in ones. getThumbnailUrl picks an app asset, a
 * local file or a remote address, depending on the id.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.Debug;
import rs.lib.locale.Localizer;
import rs.lib.util.Require;

import yo.host.HostController;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.yogl.landscape.LandscapeIdValidator;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class NativeLandscapeRepository {
    private boolean showDefault;
    private String locationId;
    private String resolvedLocationId;
    private LandscapeFiles landscapeFiles;

    public NativeLandscapeRepository(Context context) {
        landscapeFiles = new LandscapeFiles(context);
    }

    /**
     * Must run before loadItems; until then showDefault is false and the default item is never
     * added.
     */
    public void applyState(LandscapeOrganizerParams params) {
        showDefault = params.showDefaultLandscape;
        locationId = params.locationId;
        resolvedLocationId = params.resolvedLocationId;
    }

    public List<LandscapeItem> loadItems() {
        Debug.log("NativeLandscapeRepository", "loadItems: started");
        long start = System.currentTimeMillis();
        String[] nativeLandscapeIds = LandscapeIdValidator.nativeIds;
        List<String> builtInIds = Arrays.asList(nativeLandscapeIds);
        // The capacity leaves one slot above the native ids for the optional default item.
        List<LandscapeItem> items = new ArrayList<LandscapeItem>(builtInIds.size() + 1);
        // default should always be first
        if (resolvedLocationId != null && showDefault) {
            // The default id is looked up by the unresolved locationId, while resolvedLocationId
            // only decides whether the entry appears; a missing mapping falls back to a fixed id.
            String landscapeId = HostController.getInstance().getModel().findLandscapeId(locationId);
            if (landscapeId == null) {
                landscapeId = "com.yowindow.village";
            }
            Require.notNull(landscapeId, "landscapeId can NOT be null");
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
            String caption;
            // Without info or manifest the title is just the localized "Default"; otherwise the
            // landscape name is appended, e.g. "Default (Village)".
            if (landscapeInfo == null || landscapeInfo.getManifest() == null) {
                caption = Localizer.localize("Default");
            }
            else {
                caption = Localizer.localize("Default") + " (";
                caption += Localizer.localize(landscapeInfo.getManifest().getName()) + ")";
            }
            LandscapeItem defaultItem = new LandscapeItem("native", landscapeId);
            defaultItem.landscapeInfo = landscapeInfo;
            defaultItem.title = caption;
            defaultItem.isLocationDefault = true;
            if (landscapeInfo != null) {
                defaultItem.previewPath = getThumbnailUrl(landscapeInfo);
            }
            items.add(defaultItem);
        }
        if (builtInIds != null) {
          // process built-in landscapes
          for (String id : builtInIds) {
              // Relies on every native id being present in the collection with a manifest, as info
              // and its manifest are used unchecked.
              LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
              String title = Localizer.localize(info.getManifest().getName());
              LandscapeItem viewItem = new LandscapeItem("native", info.getId());
              viewItem.landscapeInfo = info;
              viewItem.title = title;
              viewItem.previewPath = getThumbnailUrl(info);
              items.add(viewItem);
          }
        }
        Debug.log("NativeLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - start);

        return items;
    }

    private String getThumbnailUrl(LandscapeInfo landscapeInfo) {
        String id = landscapeInfo.getId();
        if (LandscapeInfo.isNative(id)) {
            return getAssetThumbnailUrl(id);
        }

        // For non-native ids the thumbnail is a file named after the id's last path segment plus
        // ".thumb_new2", inside the directory landscapeFiles returns for this index.
        String path = landscapeFiles.getPath(3);
        String segment = Uri.parse(id).getLastPathSegment();
        String thumbnailUrl = "file://" + new File(path + File.separator + segment + ".thumb_new2").getAbsolutePath();

        // Ids that start with "http" skip that file and use thumb.jpg under the id itself.
        if (!id.startsWith("http") && !id.startsWith("https")) {
            return thumbnailUrl;
        }

        return id + "/thumb.jpg";
    }

    private static String getAssetThumbnailUrl(String landscapeId) {
        // Takes the text after the last dot, so "a.b.village" gives ".../thumb/village.jpg"; an id
        // with no dot yields -1 + 1 = 0, so the whole id is used.
        int position = landscapeId.lastIndexOf(".");
        String suffix = landscapeId.substring(position + 1, landscapeId.length());
        return "file:///android_asset/landscape/thumb/" + suffix + ".jpg";
    }
}
