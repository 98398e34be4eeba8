/*
 * Builds the organizer's category list from two sources: local categories, which a background task
 * loads by type and merges into categoryMap in a fixed order, and showcase groups, which arrive
 * through the showcase repository's results. publish joins the two into getItems(). setParams must
 * be called before any load, because load reads params.resolvedLocationInfo and hands params to
 * the native repository. Lookups (getCategoryMap, findItem) search both sources, and dispose stops
 * both the observer and any load still running from changing the list.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Platform;
import rs.lib.locale.Localizer;
import rs.lib.task.TaskEvent;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.SingleLiveEvent;
import yo.host.ui.landscape.state.data.flags.ItemUpdate;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

/**
 * Every category of the organizer, in list order: the built-in landscapes (native), the photo
 * landscapes near the location (near), the user's landscape files (user), the other landscapes
 * the locations show (recent, when there are any), then the showcase groups as they load.
 * native, near and user are always there. The local categories are built on the IO thread; the
 * list is published on the main thread.
 */
public class LandscapeCatalog {
    private final NativeLandscapeRepository nativeRepository;
    private final PhotoLandscapeRepository nearRepository = new PhotoLandscapeRepository();
    private final UserLandscapeRepository userRepository;
    private final ShowcaseViewItemRepository showcaseRepository = new ShowcaseViewItemRepository();
    private final MutableLiveData<List<LandscapeCategory>> items = new MutableLiveData<>();
    private final MutableLiveData<ItemUpdate> itemUpdates = new SingleLiveEvent<>();
    /**
     * Local categories by type, in list order; putCategory replaces the whole map rather than
     * changing it in place.
     */
    private Map<String, LandscapeCategory> categoryMap = new LinkedHashMap<>();
    /**
     * The values of categoryMap as a list; empty until the first load finishes, and publish waits
     * for it.
     */
    private List<LandscapeCategory> localCategories = new ArrayList<>();
    /**
     * The last successful showcase result; an empty list until one arrives.
     */
    private List<LandscapeCategory> showcaseCategories = Collections.emptyList();
    private LandscapeOrganizerParams params;
    private boolean disposed;

    private final Observer<Resource<List<LandscapeCategory>>> showcaseObserver = new Observer<Resource<List<LandscapeCategory>>>() {
        @Override
        public void onChanged(Resource<List<LandscapeCategory>> resource) {
            // A resource that is not a success keeps the previous showcase groups.
            if (!resource.isSuccess()) return;
            showcaseCategories = resource.getData();
            publish();
        }
    };

    public LandscapeCatalog() {
        Context context = Platform.getInstance().getContext();
        nativeRepository = new NativeLandscapeRepository(context);
        userRepository = new UserLandscapeRepository(context);
        // observeForever ties the observer to no lifecycle, so it stays registered until dispose
        // removes it.
        showcaseRepository.getResults().observeForever(showcaseObserver);
    }

    public void dispose() {
        // A load still running checks this flag in doFinish and drops its result.
        disposed = true;
        showcaseRepository.getResults().removeObserver(showcaseObserver);
    }

    public void setParams(LandscapeOrganizerParams params) {
        this.params = params;
        reload();
    }

    public void reload() {
        load(null);
    }

    /** Builds the category of the type again (the others stay), then tells getItemUpdates(). */
    public void reloadCategory(String type) {
        load(type);
    }

    private void load(final String type) {
        // The params are captured when the load starts, so the task uses these even if setParams
        // replaces them meanwhile.
        final LandscapeOrganizerParams params = this.params;
        new IOExecutorTask() {
            private final Map<String, List<LandscapeItem>> loaded = new LinkedHashMap<>();

            @Override
            protected void doRun() {
                // Both repositories get the params on every load, even one that rebuilds a single
                // other type.
                nativeRepository.applyState(params);
                nearRepository.setLocationInfo(params.resolvedLocationInfo);
                if (type == null || type.equals("native")) loaded.put("native", nativeRepository.loadItems());
                if (type == null || type.equals("near")) loaded.put("near", nearRepository.loadItems());
                if (type == null || type.equals("user")) loaded.put("user", userRepository.loadItems());
                // recent comes last because loadRecent reads native, near and user from loaded.
                // For reloadCategory("user") only user is rebuilt, so recent keeps its old
                // content.
                if (type == null || type.equals("recent")) loaded.put("recent", loadRecent(loaded));
            }

            @Override
            protected void doFinish(TaskEvent e) {
                if (disposed) return;
                for (Map.Entry<String, List<LandscapeItem>> entry : loaded.entrySet()) {
                    putCategory(entry.getKey(), entry.getValue());
                }
                publish();
                // Only a single-type reload reports an ItemUpdate; a full reload is seen only
                // through getItems().
                if (type != null) itemUpdates.setValue(new ItemUpdate(type));
            }
        }.start();
    }

    private void putCategory(String type, List<LandscapeItem> landscapes) {
        LandscapeCategory category = new LandscapeCategory(type, Localizer.localize(titleOf(type)));
        category.landscapes = landscapes;
        category.isNear = type.equals("near");
        category.isLocal = type.equals("user") || type.equals("recent");
        // The map is rebuilt in the fixed order native, near, user, recent, with the new category
        // for its own type and the existing one for every other type. A recent category with no
        // landscapes is left out, so the category disappears instead of showing empty.
        LinkedHashMap<String, LandscapeCategory> map = new LinkedHashMap<>();
        for (String key : new String[]{"native", "near", "user", "recent"}) {
            LandscapeCategory c = key.equals(type) ? category : categoryMap.get(key);
            if (c != null && (!key.equals("recent") || !c.landscapes.isEmpty())) map.put(key, c);
        }
        localCategories = new ArrayList<>(map.values());
        categoryMap = map;
    }

    private static String titleOf(String type) {
        switch (type) {
            case "native":
                return "Landscapes";
            case "near":
                return "Photo landscapes nearby";
            case "user":
                return "My landscapes";
            // Any type other than the first three is titled "Recent".
            default:
                return "Recent";
        }
    }

    /**
     * The landscapes the locations show that are in no other local category (IO thread). For
     * reloadCategory("recent") the others are those already listed.
     */
    private List<LandscapeItem> loadRecent(Map<String, List<LandscapeItem>> loaded) {
        List<String> listed = new ArrayList<>();
        for (String type : new String[]{"native", "near", "user"}) {
            // Types not rebuilt by this load come from the current categoryMap through itemsOf.
            List<LandscapeItem> landscapes = loaded.containsKey(type) ? loaded.get(type) : itemsOf(type);
            for (LandscapeItem item : landscapes) listed.add(item.id);
        }
        List<LandscapeItem> recent = new ArrayList<>();
        for (LocationInfo location : LocationInfoCollection.geti().getMap().values()) {
            String id = location.getLandscape();
            // Skipped: locations without a landscape, ids already listed (so a landscape that
            // several locations show appears once) and ids starting with "#".
            if (id == null || listed.contains(id) || id.startsWith("#")) continue;
            listed.add(id);
            LandscapeItem item = new LandscapeItem("recent", id);
            item.landscapeInfo = LandscapeInfoCollection.geti().get(id);
            // The manifest's name when there is one, else the id's last path segment parsed as a
            // URI.
            item.title = item.landscapeInfo != null && item.landscapeInfo.hasManifest()
                    ? item.landscapeInfo.getManifest().getName() : Uri.parse(id).getLastPathSegment();
            // Only remote ids get a preview path, built as the id plus "/thumb.jpg".
            item.previewPath = LandscapeInfo.isRemote(id) ? id + "/thumb.jpg" : null;
            recent.add(item);
        }
        return recent;
    }

    private List<LandscapeItem> itemsOf(String type) {
        LandscapeCategory category = categoryMap.get(type);
        return category == null ? Collections.<LandscapeItem>emptyList() : category.landscapes;
    }

    private void publish() {
        // Showcase groups that arrive before the first local load are held back; that load's
        // publish adds them.
        if (localCategories.isEmpty()) return;
        // Local categories come first, then the showcase groups.
        List<LandscapeCategory> list = new ArrayList<>(localCategories);
        list.addAll(showcaseCategories);
        items.setValue(list);
    }

    public LiveData<List<LandscapeCategory>> getItems() {
        return items;
    }

    public LiveData<ItemUpdate> getItemUpdates() {
        return itemUpdates;
    }

    public ShowcaseViewItemRepository getShowcaseRepository() {
        return showcaseRepository;
    }

    /** The local categories by type, and the showcase groups by their id. */
    public Map<String, LandscapeCategory> getCategoryMap() {
        Map<String, LandscapeCategory> map = new LinkedHashMap<>(categoryMap);
        // Showcase groups are keyed by their type; one whose type matches a local type would
        // replace that local category in the returned map.
        for (LandscapeCategory category : showcaseCategories) map.put(category.type, category);
        return map;
    }

    /** The first item with the id, in list order, or null. */
    public LandscapeItem findItem(String id) {
        if (id == null) return null;
        // Search order: native, near, user, recent, then the showcase groups.
        for (LandscapeCategory category : getCategoryMap().values()) {
            LandscapeItem item = findItemInCategory(category.type, id);
            if (item != null) return item;
        }
        return null;
    }

    public LandscapeItem findItemInCategory(String type, String id) {
        LandscapeCategory category = getCategoryMap().get(type);
        if (category == null) return null;
        // The category's landscapes list must not be null.
        for (LandscapeItem item : category.landscapes) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }
}
