/*
 * Loads the showcase of landscape groups and publishes it as categories through a LiveData of
 * Resource values. loadMore posts a loading state and wraps the showcase repository's update task
 * in a CompositeTask. When that task finishes, onUpdateFinished either posts an error or appends a
 * task that rebuilds the categories in prepareResults and then posts success. runningTask and
 * items are shared across these steps, and runningTask is cleared on both finish paths, so only
 * one load runs at a time. saveGroupState writes a category's new flag back to the cached group.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.task.CompositeTask;
import rs.lib.task.ResultTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Require;

import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.organizer.SingleLiveEvent;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.host.HostController;
import yo.host.model.HostState;
import yo.host.model.prefs.DebugFlags;

public class ShowcaseViewItemRepository {
    /**
     * Non-null from loadMore until the load ends in error or success; loadMore refuses to start
     * while it is set.
     */
    private CompositeTask runningTask;
    private List<LandscapeCategory> items = new ArrayList<>();

    /**
     * The group count reported by the server, which canLoadMore compares with items.size().
     */
    private int totalCount;

    private MutableLiveData<Resource<List<LandscapeCategory>>> results = new SingleLiveEvent<>();

    private EventListener updateListener = new EventListener() {
        public void onEvent(Object msg) {
            Event e = ((Event) msg);
            // The finished update task's result is passed on as the fresh response;
            // onUpdateFinished handles a null result.
            ShowcaseWithGroups result = (ShowcaseWithGroups) ((ResultTask) ((TaskEvent) e).getTask()).getResult();
            onUpdateFinished(result);
        }

    };

    public boolean canLoadMore() {
        // True before any result is posted, after an error, or while fewer categories are held
        // than the server's group count, e.g. 8 of 10.
        return results.getValue() == null || results.getValue().isError() || items.size() < totalCount;
    }

    public void loadMore(int count) {
        Debug.log("ShowcaseViewItemRepository", "loadMore:");
        Require.checkMainThread();
        if (results.getValue() != null) {
            // Must be called on the main thread and never while a load is pending; a second call
            // throws instead of queueing.
            Require.isTrue(!results.getValue().isLoading(), "Already loading");
        }

        if (runningTask != null) {
            throw new IllegalStateException("Task already running");
        }

        results.setValue(Resource.loading());

        Task task = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        // The listener is added once, so it fires for this finish only and does not pile up across
        // loads.
        task.onFinishSignal.addOnce(this.updateListener);

        runningTask = new CompositeTask();
        runningTask.add(task);

        // Starts the update task only if it is not already running, then starts the composite that
        // holds it.
        if (!task.isRunning()) {
            task.start();
        }
        runningTask.start();
    }

    private void onUpdateFinished(ShowcaseWithGroups fullResponse) {
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();

        // A load still succeeds on a null fresh response as long as a cached showcase exists.
        boolean ok = fullResponse != null || showcase != null;

        Debug.log("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=%b", ok);
        // A fresh response discards the old list so it is rebuilt from scratch; the old one, which
        // observers may still show, is left as it is.
        if (fullResponse != null) {
            items = new ArrayList<>();
            totalCount = 0;
        }

        if (!ok) {
            runningTask = null;
            results.setValue(Resource.error(null));
            return;
        }

        // parse the result
        IOExecutorTask task = new IOExecutorTask() {
            protected void doRun() {
                prepareResults();
            }

            protected void doFinish(TaskEvent e) {
                runningTask = null;
                results.setValue(Resource.success(items));
            }
        };

        // Added as a successive step of the same composite, so runningTask stays set until parsing
        // finishes and doFinish posts success with the rebuilt items.
        runningTask.add(task, false, "successive");
    }

    private void prepareResults() {
        long start = System.currentTimeMillis();

        // Reads the cached showcase, not the response handed to onUpdateFinished, and relies on
        // the cache being present.
        ShowcaseWithGroups fullResponse = YoRepository.geti().getShowcaseRepository().getShowcase();

        // serverOrder holds the server's order index and serves as the sort key.
        List<LandscapeCategory> newItems = new ArrayList<>(fullResponse.groups.size());
        for (int i = 0; i < fullResponse.groups.size(); i++) {
            GroupEntity g = fullResponse.groups.get(i);
            LandscapeCategory item = createViewItem(g);
            item.serverOrder = i;

            newItems.add(item);
        }

        // New categories come first; within each group the server order is kept.
        Collections.sort(newItems, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareCategories((LandscapeCategory) o, (LandscapeCategory) o1);
            }

            // For groups A, B, C, D with B and D new, the order becomes B, D, A, C.
            public int compareCategories(LandscapeCategory o1, LandscapeCategory o2) {
                if (!o1.isNew && !o2.isNew) {
                    return o1.serverOrder - o2.serverOrder;
                }

                if (o1.isNew && !o2.isNew) {
                    return -1;
                }

                if (!o1.isNew && o2.isNew) {
                    return 1;
                }

                return o1.serverOrder - o2.serverOrder;
            }
        });

        // The list is replaced in one assignment after sorting, so items never holds a partly
        // built list.
        items = newItems;
        totalCount = fullResponse.showcase.groupCount;
        Debug.trace("ShowcaseViewItemRepository", "prepareResults: finished in %d ms", System.currentTimeMillis() - start);
    }

    private LandscapeCategory createViewItem(GroupEntity groupEntity) {
        String groupId = Long.toString(groupEntity.groupId);
        ServerGroupInfo groupInfo = groupEntity.serverInfo;
        LocalGroupInfo localInfo = groupEntity.localInfo;

        LandscapeCategory viewItem = new LandscapeCategory(groupId, Localizer.localize(groupInfo.name));
        viewItem.isSelected = groupInfo.isPremium;
        long updateExpiredTime = TimeUnit.DAYS.toMillis(14); // 14 days
        long timeDiff = System.currentTimeMillis() - localInfo.timestamp;
        // A category counts as new only while flagged new and stamped less than 14 days ago.
        viewItem.isNew = timeDiff < updateExpiredTime && localInfo.isNew;
        // lastUpdateTime holds the age in milliseconds; a category 3 days old gives 259200000.
        if (viewItem.isNew) viewItem.lastUpdateTime = timeDiff;

        List<LandscapeItem> viewItems = new ArrayList<>();

        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        HostState locationInfo = HostController.getInstance().getModel().getHostState();
        boolean debug = DebugFlags.isDebug();
        for (int i = 0; i < groupInfo.landscapes.size(); i++) {
            ServerLandscapeInfo landscapeInfo = groupInfo.landscapes.get(i);
            LandscapeItem landscapeViewItem = createLandscapeItem(groupId, Integer.toString(landscapeInfo.id), landscapeInfo.name);
            // Pinned when the landscape has no premium flag and the group is premium, or when its
            // own flag is true; an explicit false leaves it unpinned.
            landscapeViewItem.isPinned = landscapeInfo.isPremium == null && viewItem.isSelected || landscapeInfo.isPremium != null && landscapeInfo.isPremium;
            // The first landscape of each group, debug mode and an unlocked host clear the pin; in
            // a premium group only items from index 1 on stay pinned.
            if (i == 0 || debug || locationInfo.isUnlocked()) {
                landscapeViewItem.isPinned = false;
            }
            LandscapeInfo cachedInfo = collection.get(landscapeViewItem.id);
            // Hidden only in groups that are not new, for a cached landscape under 14 days old, and
            // then only if that cached info is still new.
            landscapeViewItem.isHidden = !viewItem.isNew && cachedInfo != null && System.currentTimeMillis() - cachedInfo.getTimestamp() < updateExpiredTime;
            if (landscapeViewItem.isHidden && cachedInfo != null) {
                landscapeViewItem.isHidden = cachedInfo.isNew();
            }
            viewItems.add(landscapeViewItem);
        }

        viewItem.landscapes = viewItems;
        return viewItem;
    }

    public static LandscapeItem createLandscapeItem(String categoryId, String landscapeId, String title) {
        // The numeric landscape id is turned into its photo landscape URL, which becomes the item
        // id under the given category; the thumbnail is resolved from the same id.
        String landscapeUrl = LandscapeServer.resolvePhotoLandscapeUrl(landscapeId);
        LandscapeItem item = new LandscapeItem(categoryId, landscapeUrl);
        item.title = title;
        item.isVisible = false;
        item.previewPath = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
        return item;
    }

    public void saveGroupState(LandscapeCategory category) {
        ShowcaseWithGroups fullResponse = YoRepository.geti().getShowcaseRepository().getShowcase();

        try {
            // The category type holds the group id as text; a non-numeric value is caught below
            // and nothing is saved.
            int groupId = Integer.parseInt(category.type);
            GroupEntity entity = CollectionUtil.find(fullResponse.groups, new CollectionUtil.Condition<GroupEntity>() {
                @Override
                protected boolean condition() {
                    return item.groupId == groupId;
                }
            });

            if (entity == null) return;
            // The cached group is changed in memory at once; only the persisted write is moved to
            // the background task.
            entity.localInfo.isNew = category.isNew;
            entity.localInfo.isNotified = true;

            new IOExecutorTask() {
                @Override
                protected void doRun() {
                    YoRepository.geti().getShowcaseRepository().update(entity);
                }
            }.start();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Observers receive loading, error and success states in the order that loadMore and
     * onUpdateFinished set them.
     */
    public LiveData<Resource<List<LandscapeCategory>>> getResults() {
        return this.results;
    }
}
