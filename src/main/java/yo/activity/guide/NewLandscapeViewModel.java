/*
 * Builds the landscape categories shown by the new-landscapes picker from the cached or freshly
 * retrieved showcase, and publishes them and the user's pick through single-shot LiveData.
 * Composing the list also records which new groups and landscapes were shown as a pending batch.
 * The flush methods later mark that batch as notified and persist the showcase. The batch is the
 * only state shared between the IO thread that composes and the thread that flushes, and every
 * access to the field goes through this object's lock.
 */
package yo.activity.guide;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Debug;
import rs.lib.collection.CollectionUtil;
import rs.lib.locale.Localizer;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.organizer.SingleLiveEvent;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class NewLandscapeViewModel extends ViewModel {
    private MutableLiveData<LandscapeItem> selectedItem = new SingleLiveEvent<>();
    private MutableLiveData<List<LandscapeCategory>> categories = new SingleLiveEvent<>();
    /**
     * Guarded by this; null when nothing is waiting to be marked.
     */
    private PendingChanges pendingChanges;

    /**
     * With a cached showcase the list is composed on the caller's thread and set directly.
     * Otherwise retrieval and composing run on an IO task, and the result is delivered with
     * postValue, because setValue may only be used on the main thread.
     */
    public void loadCategories() {
        if (YoRepository.geti().getShowcaseRepository().getShowcase() != null) {
            categories.setValue(composeItemList());
        }
        else {
            IOExecutorTask.execute(new Runnable() {
                @Override
                public void run() {
                    YoRepository.geti().getShowcaseRepository().retrieveShowcase();
                    categories.postValue(composeItemList());
                }
            });
        }

    }

    /**
     * A group that is new, not yet notified and has landscapes becomes its own category holding
     * all of its landscapes. From every other group only the landscapes that are locally new and
     * not notified are gathered into the shared "newww" category, which goes first. Example: group
     * 5 (new, landscapes 1, 2) and group 6 (old, landscape 9 new locally) give ["newww": 9], ["5":
     * 1, 2].
     */
    public List<LandscapeCategory> composeItemList() {
        long start = System.currentTimeMillis();

        List<LandscapeCategory> categories = new ArrayList<>();
        final LandscapeCategory newCategory = new LandscapeCategory("newww", Localizer.localize("Landscapes"));
        newCategory.landscapes = new ArrayList<>();
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
        final LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        PendingChanges pendingChanges = new PendingChanges();

        Debug.log("NewLandscapeViewModel", "composeItemList: processing %d groups", showcase.groups.size());
        for (int i = 0; i < showcase.groups.size(); i++) {
            GroupEntity groupEntity = showcase.groups.get(i);
            LocalGroupInfo localGroupInfo = groupEntity.localInfo;
            String groupId = Long.toString(groupEntity.groupId);
            // A new group with no landscapes falls through to the per-landscape check, which finds
            // nothing to add for it.
            if (localGroupInfo.isNew && !localGroupInfo.isNotified && !groupEntity.serverInfo.landscapes.isEmpty()) {
                LandscapeCategory category = new LandscapeCategory(groupId, Localizer.localize(groupEntity.serverInfo.name));
                category.landscapes = buildLandscapeItems(groupId, groupEntity.serverInfo.landscapes);
                categories.add(category);
                pendingChanges.groups.add(groupEntity);
            }
            else {
                List<LandscapeItem> items = new ArrayList<>();
                for (int j = 0; j < groupEntity.serverInfo.landscapes.size(); j++) {
                    ServerLandscapeInfo landscapeInfo = groupEntity.serverInfo.landscapes.get(j);
                    String landscapeId = Integer.toString(landscapeInfo.id);
                    // Local landscape state is keyed by the full resolved id, while the item keeps
                    // the short numeric id. A landscape with no local info is never shown as new.
                    String fullLandscapeId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeId);
                    LandscapeInfo localLandscapeInfo = landscapeInfoCollection.get(fullLandscapeId);
                    if (localLandscapeInfo != null && localLandscapeInfo.isNew() && !localLandscapeInfo.isNotified()) {
                        items.add(ShowcaseViewItemRepository.createLandscapeItem("newww", landscapeId, landscapeInfo.name));
                        pendingChanges.landscapes.add(localLandscapeInfo);
                    }
                }

                if (!items.isEmpty()) {
                    newCategory.landscapes.addAll(items);
                }
            }
        }

        if (!newCategory.landscapes.isEmpty()) {
            // Index 0 is where getDefaultLandscapeId expects the "newww" category.
            categories.add(0, newCategory);
        }

        Debug.log("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d",
                System.currentTimeMillis() - start,
                newCategory.landscapes.size(),
                categories.size());

        // An empty result does not replace the stored batch, so a batch that has not been flushed
        // yet survives a recompose that found nothing new.
        if (!pendingChanges.isEmpty()) {
            // The IO task in loadCategories can reach this store, so it shares the lock with
            // applyPendingChanges.
            synchronized (this) {
                this.pendingChanges = pendingChanges;
            }
        }

        return categories;
    }

    /**
     * Pause and stop both flush. Whichever runs first applies the batch and the other finds it
     * null.
     */
    public void flushPendingOnPause() {
        applyPendingChanges();
    }

    public void flushPendingOnStop() {
        applyPendingChanges();
    }

    /**
     * Clears the batch after applying, so the second of pause/stop does nothing. Synchronized with
     * the batch's store, which an uncached load makes on the IO thread.
     */
    private synchronized void applyPendingChanges() {
        if (pendingChanges != null) {
            markLandscapesNotified(pendingChanges.landscapes);
            markGroupsNotified(pendingChanges.groups);
            pendingChanges = null;
        }
    }

    /**
     * Each info is flagged and applied one at a time. An empty list returns before timing or
     * logging.
     */
    private void markLandscapesNotified(final List<LandscapeInfo> list) {
        if (list.isEmpty()) {
            return;
        }
        long start = System.currentTimeMillis();

        for (int i = 0; i < list.size(); i++) {
            LandscapeInfo info = list.get(i);
            info.setNotified(true);
            info.apply();
        }

        Debug.log("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", list.size(), System.currentTimeMillis() - start);
    }

    /**
     * The batch holds groups from the showcase that was current when the list was composed. They
     * are matched by id against the showcase that is current now, so the flag lands on the object
     * that gets saved.
     */
    private void markGroupsNotified(final List<GroupEntity> list) {
        if (list.isEmpty()) {
            return;
        }

        long start = System.currentTimeMillis();
        final LandscapeShowcaseRepository showcaseRepository = YoRepository.geti().getShowcaseRepository();
        final ShowcaseWithGroups showcase = showcaseRepository.getShowcase();
        for (int i = 0; i < list.size(); i++) {
            final GroupEntity group = list.get(i);
            // The group of the current showcase with the same id is flagged, if it is still there.
            // The showcase is saved once, in the background, after the loop.
            int index = CollectionUtil.indexOf(showcase.groups, new CollectionUtil.Condition<GroupEntity>() {
                @Override
                protected boolean condition() {
                    return item.id == group.id;
                }
            });

            // A group missing from the current showcase is skipped without error.
            if (index != -1) {
                showcase.groups.get(index).localInfo.isNotified = true;
            }

        }

        Debug.log("NewLandscapeViewModel", "updateGroups: items %d in %d ms", list.size(), System.currentTimeMillis() - start);
        // The save runs on an IO task so that the thread flushing on pause or stop does not do the
        // disk write.
        new IOExecutorTask() {
            @Override
            protected void doRun() {
                showcaseRepository.save(showcase);
            }
        }.start();
    }

    /**
     * Every item is tagged with the given category id, which is the group id when it comes from
     * composeItemList.
     */
    private static List<LandscapeItem> buildLandscapeItems(String categoryId, List<ServerLandscapeInfo> landscapes) {
        List<LandscapeItem> list = new ArrayList<>();
        for (int i = 0; i < landscapes.size(); i++) {
            ServerLandscapeInfo info = landscapes.get(i);
            list.add(ShowcaseViewItemRepository.createLandscapeItem(categoryId, Integer.toString(info.id), info.name));
        }
        return list;
    }

    public LiveData<LandscapeItem> getSelectedItem() {
        return selectedItem;
    }

    public LiveData<List<LandscapeCategory>> getCategories() {
        return categories;
    }

    public void setSelectedItem(LandscapeItem item) {
        selectedItem.setValue(item);
    }

    /**
     * Research the loaded data to find landscape to select by default
     * @return landscape id or null if not found
     */
    public String getDefaultLandscapeId() {
        // If the first category is "newww" and there is a second one, the default is the first
        // landscape of the second category. Otherwise it is the first landscape of the first
        // category. Example: ["newww", "5"] gives the first landscape of "5", while ["newww"]
        // alone gives its own first. Lists from composeItemList only contain categories with at
        // least one landscape.
        List<LandscapeCategory> loaded = categories.getValue();
        if (loaded == null || loaded.size() == 0) {
            return null;
        }
        LandscapeCategory firstCategory = loaded.get(0);
        // && binds tighter than ||, so this reads as (new-first and alone) or (not new-first).
        boolean isInvalidNewCategory = firstCategory.type.equals("newww") && loaded.size() == 1 || !firstCategory.type.equals("newww");
        if (isInvalidNewCategory) {
            return firstCategory.landscapes.get(0).id;
        }
        else {
            LandscapeCategory otherCategory = loaded.get(1);
            return otherCategory.landscapes.get(0).id;
        }
    }

    /**
     * Batch of objects shown as new in one composeItemList call, waiting to be marked notified.
     */
    private static class PendingChanges {
        public List<LandscapeInfo> landscapes = new ArrayList<>();
        public List<GroupEntity> groups = new ArrayList<>();

        public boolean isEmpty() {
            return landscapes.isEmpty() && groups.isEmpty();
        }
    }
}
