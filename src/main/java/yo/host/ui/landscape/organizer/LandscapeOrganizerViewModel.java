/*
 * A view model for a screen that lists landscapes grouped in categories and turns the user's
 * actions into single-fire LiveData events that the screen observes. Item lists from the catalog
 * arrive in onItemsLoaded, which marks the current item and asks for a first scroll. Clicks, back
 * presses, imports and picker results all end in selectLandscape. For a geo-location home,
 * selectLandscape may store the result in myPendingAction and show a confirmation pager;
 * onBindingConfirmed or onCategorySelected later runs it. The picker and the action controller are
 * given several of this class's LiveData fields, so their events reach the same observers.
 * initialize must run before most methods, because they read args.
 */
package yo.host.ui.landscape.organizer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rs.lib.Config;
import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.util.AndroidUtil;
import rs.lib.util.Require;
import rs.lib.util.Timer;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.HostState;
import yo.host.model.location.LocationStore;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actions.LandscapeActionController;
import yo.host.ui.landscape.actions.LandscapePicker;
import yo.host.ui.landscape.util.LandscapeFileChecker;
import yo.host.ui.landscape.state.data.BooleanOption;
import yo.host.ui.landscape.state.data.LandscapeRequest;
import yo.host.ui.landscape.state.data.PermissionRequest;
import yo.host.ui.landscape.state.data.NamedValue;
import yo.host.ui.landscape.state.data.PagerState;
import yo.host.ui.landscape.state.data.ScrollRequest;
import yo.host.ui.landscape.state.data.ActionModeState;
import yo.host.ui.landscape.state.data.ShowcaseStatus;
import yo.host.ui.landscape.state.data.flags.FabState;
import yo.host.ui.landscape.state.data.flags.HintState;
import yo.host.ui.landscape.state.data.flags.ItemPosition;
import yo.host.ui.landscape.state.data.flags.ItemUpdate;
import yo.host.ui.landscape.state.data.flags.LandscapeFlags;
import yo.host.ui.landscape.state.data.flags.LandscapeResult;
import yo.host.ui.landscape.state.data.flags.LandscapeSelection;
import yo.host.ui.landscape.repository.LandscapeCatalog;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.lib.android.utils.ContextUtils;
import yo.lib.android.utils.DeviceInfo;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.landscape.LandscapeIdValidator;
import yo.lib.yogl.stage.landscape.LandscapeImportTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

/**
 * Lives across configuration changes of the screen. The item, result and unlock observers added
 * with observeForever in the constructor are removed again in onCleared, so each new
 * forever-observer needs a matching removal there.
 */
public class LandscapeOrganizerViewModel extends AndroidViewModel {
    /**
     * Dispose timer delay. For debug mode make it 1 min, release mode - 10 mins
     */
    public static final long DISPOSE_DELAY = Debug.isDebug ? TimeUnit.MINUTES.toMillis(1) : TimeUnit.MINUTES.toMillis(10);
    /**
     * Null while no countdown runs. cancelDisposeTimer stops the timer, drops its listeners and
     * sets this back to null.
     */
    private Timer myDisposeTimer;
    /**
     * Fires on each new catalog list. The argument is ignored because onItemsLoaded reads
     * catalog.getItems().getValue() itself.
     */
    private final Observer<List<LandscapeCategory>> itemsObserver = new Observer<List<LandscapeCategory>>() {
        @Override
        public void onChanged(List<LandscapeCategory> landscapeCategories) {
            onItemsLoaded();
        }
    };
    /**
     * Receives a landscape chosen by the picker and routes it into onResultSelection, which marks
     * the session as modified.
     */
    private final Observer<LandscapeSelection> resultObserver = new Observer<LandscapeSelection>() {
        @Override
        public void onChanged(LandscapeSelection item) {
            onResultSelection(item);
        }
    };
    /**
     * Deferred setResult plus applyLandscapeInfo, stored by selectLandscape when it asks for a
     * binding confirmation. onBindingConfirmed runs and clears it, and so does onCategorySelected
     * when the pager is not in confirmation mode; clearPendingAction drops it unrun.
     */
    private Runnable myPendingAction;
    /**
     * Routes an id set on unlockedLandscape to onLandscapeChanged, which selects it as an unlocked
     * pick.
     */
    private final Observer<String> selectObserver = new Observer<String>() {
        @Override
        public void onChanged(String id) {
            onLandscapeChanged(id);
        }
    };
    /**
     * Each event field below is a SingleLiveEvent. Several are read back with getValue(), changed
     * in place and set again, so code here depends on the last value staying readable.
     */
    private MutableLiveData<ShowcaseStatus> showcaseStatus = new SingleLiveEvent<>();
    private MutableLiveData<Boolean> loadingFlag = new SingleLiveEvent<>();
    private MutableLiveData<ItemPosition> itemChanges = new SingleLiveEvent<>();
    private MutableLiveData<ItemUpdate> categoryUpdates = new SingleLiveEvent<>();
    private MutableLiveData<BooleanOption> loadingState = new SingleLiveEvent<>();
    private MutableLiveData<LandscapeResult> resultState = new SingleLiveEvent<>();
    private MutableLiveData<LandscapeFlags> menuState = new SingleLiveEvent<>();
    private MutableLiveData<FabState> fabState = new SingleLiveEvent<>();
    private MutableLiveData<PermissionRequest> permissionRequests = new SingleLiveEvent<>();
    private MutableLiveData<LandscapeRequest> activityRequests = new SingleLiveEvent<>();
    private MutableLiveData<NamedValue> alertState = new SingleLiveEvent<>();
    private MutableLiveData<ActionModeState> actionModeState = new SingleLiveEvent<>();
    private MutableLiveData<PagerState> deleteConfirmation = new SingleLiveEvent<>();
    private MutableLiveData<Integer> categoryIndex = new SingleLiveEvent<>();
    private MutableLiveData<ScrollRequest> scrollRequests = new SingleLiveEvent<>();
    private MutableLiveData<PagerState> pagerState = new SingleLiveEvent<>();
    /**
     * 0 means the location's own name (first entry of getTitles), 1 means the everywhere entry.
     * initialize sets it, the pager callbacks change it, and setResult reports 1 as isEverywhere.
     */
    public int currentCategory = 0;
    /**
     * While true, selectLandscape skips the binding confirmation and reports the pick at once.
     */
    private boolean fragmentHidden;
    private MutableLiveData<HintState> hintState = new SingleLiveEvent<>();
    private MutableLiveData<Boolean> restoredFlag = new SingleLiveEvent<>();
    private MutableLiveData<PagerState> pagerEvents = new SingleLiveEvent<>();
    private MutableLiveData<BooleanOption> pendingSelection = new SingleLiveEvent<>();
    private MutableLiveData<Boolean> disposeFlag = new SingleLiveEvent<>();
    /** A locked landscape that the unlock pager unlocked: it is selected (selectObserver). */
    private MutableLiveData<String> unlockedLandscape = new SingleLiveEvent<>();
    /**
     * Cleared only when onItemsLoaded posts its first automatic scroll. It stays true while no
     * target is found, so a later load can try again.
     */
    private boolean firstLoad = true;
    private final LandscapeActionController menu;
    /**
     * Set by beginRestore and cleared by onRestoreFinished. While set, onItemsLoaded skips the
     * automatic scroll, and catalog item updates seen in getCategoryUpdates trigger the restore
     * report.
     */
    private boolean restoring;
    /**
     * False until the first onItemsLoaded finishes. Its value becomes the expanded flag of
     * non-native categories, so the first load collapses them and later loads expand them.
     */
    private boolean itemsLoaded;
    /**
     * Set by the pager callbacks when the chosen position differs from the previous one.
     */
    public boolean categoryChanged;
    /**
     * Set once the picker returns a result. It makes selectLandscape skip the binding confirmation
     * and is reported as isModified.
     */
    private boolean modified;

    private LandscapeCatalog catalog = new LandscapeCatalog();
    private final LandscapePicker picker;
    private LandscapeOrganizerParams args;
    /**
     * True while a fragment is attached, so onFragmentShown does not scroll again; detaching
     * clears it.
     */
    private boolean scrolledToSelected;
    /**
     * Set when a landscape is chosen through unlockedLandscape, and reported as isUnlocked in
     * every later result.
     */
    private boolean unlocked;
    /**
     * Captured once at construction; shouldReload compares it with the host's current tablet flag
     * to spot a layout change.
     */
    private final boolean tabletLayout;
    /**
     * The last item clicked in onItemClick. updatePendingItem acts only when the selected id
     * equals its id.
     */
    private LandscapeItem pendingItem;

    /**
     * The picker posts into activityRequests, permissionRequests and alertState, and the action
     * controller also posts into activityRequests, so the screen reads both through one stream per
     * kind.
     */
    public LandscapeOrganizerViewModel(Application application) {
        super(application);

        catalog.getItems().observeForever(itemsObserver);
        unlockedLandscape.observeForever(selectObserver);
        // Maps each repository resource to a status. A loading resource wins over an error, and
        // anything neither loading nor failed counts as success.
        catalog.getShowcaseRepository().getResults().observeForever(new Observer<Resource<List<LandscapeCategory>>>() {
            @Override
            public void onChanged(Resource<List<LandscapeCategory>> resource) {
                ShowcaseStatus status;
                if (resource.isLoading()) {
                    status = ShowcaseStatus.loading();
                } else if (resource.isError()) {
                    status = ShowcaseStatus.error();
                } else {
                    status = ShowcaseStatus.success();
                }

                showcaseStatus.setValue(status);
            }
        });
        picker = new LandscapePicker(application);
        picker.setRequestLive(activityRequests);
        picker.setPermissionLive(permissionRequests);
        picker.setAlertLive(alertState);
        // Picker results go through resultObserver, which is removed in onCleared.
        picker.getResultLive().observeForever(resultObserver);
        picker.setCatalog(catalog);

        menu = new LandscapeActionController();
        menu.setShareLive(activityRequests);

        HostController controller = HostController.getInstance();
        HostState info = controller.getModel().getHostState();
        // Stored once; see shouldReload for how a later change is detected.
        tabletLayout = info.isTablet();
    }

    @Override
    protected void onCleared() {
        // Observers are detached and the countdown is canceled, so no tick or catalog change
        // reaches a cleared view model.
        picker.getResultLive().removeObserver(resultObserver);
        menu.cancelDelete();
        catalog.getItems().removeObserver(itemsObserver);
        unlockedLandscape.removeObserver(selectObserver);
        catalog.dispose();
        cancelDisposeTimer();
    }

    public void initialize(Bundle params, Bundle savedInstanceState) {
        // args must be set first, because nearly every other method reads it. Saved picker state
        // is restored before the parameters are pushed to the collaborators.
        args = LandscapeOrganizerParams.fromArgs(params);

        if (savedInstanceState != null) {
            picker.restoreState(savedInstanceState);
        }

        // Defaults to the everywhere entry. Example: a resolved id of null or "#global" keeps 1;
        // any other id, such as a bound landscape, gives 0.
        currentCategory = 1;
        String id = args.resolvedLocationInfo.resolveLandscapeId();
        if (id != null && !"#global".equals(id)) {
            currentCategory = 0;
        }

        applyArguments(args);
        // The action controller gets its output streams and the picker as editor only here, so
        // updateArguments does not rewire them.
        menu.setStateLive(actionModeState);
        menu.setChangeSignal(itemChanges);
        menu.setDeleteConfirmationLive(deleteConfirmation);
        menu.setProgressLive(loadingState);
        menu.setLandscapeEditor(picker);
    }

    public void onResume() {
        postHint();
    }

    /**
     * The FAB is hidden in selection mode, even though createFabState marks it visible.
     */
    public void updateFabState() {
        FabState fabState = createFabState();
        fabState.isVisible = !args.selectionMode;
        this.fabState.setValue(fabState);
    }

    public void onStart() {
        postHint();
    }

    public void saveState(Bundle outState) {
        picker.saveState(outState);
    }

    /**
     * Arguments are replaced wholesale.
     */
    public void updateArguments(Bundle arguments) {
        // The new parameters are parsed again and pushed to the catalog, picker and controller.
        // currentCategory and the LiveData wiring from initialize are left as they were.
        args = LandscapeOrganizerParams.fromArgs(arguments);
        applyArguments(args);
    }

    private void applyArguments(LandscapeOrganizerParams args) {
        catalog.setParams(args);
        picker.setParams(args);
        menu.setParams(args);
    }

    /**
     * Only in the picker's discovery mode. A hint that is already visible is left alone, so its
     * isNew and isSeen flags are not reset on each start or resume.
     */
    private void postHint() {
        if (!picker.isDiscovery()) {
            return;
        }

        HintState state = hintState.getValue();
        if (state != null && state.isVisible) {
            return;
        }
        state = new HintState();
        state.isVisible = true;
        state.isNew = true;

        hintState.setValue(state);
    }

    /**
     * A null value removes the hint state entirely, unlike hiding it, which keeps the flags.
     */
    private void clearHint() {
        hintState.setValue(null);
    }

    /**
     * The title is set only for the geo-location home. The section is active only when the binding
     * row shows and the app is not in simple mode.
     */
    public void publishMenuState() {
        // Example: a geo-location home with simpleMode off gives bindingVisible and active true
        // plus the current title; any other home gives neither a title nor an active section.
        LandscapeFlags state = new LandscapeFlags();
        state.editEnabled = args.editEnabled;
        state.bindingVisible = args.isGeoLocationHome;
        if (state.bindingVisible) {
            state.title = getCurrentTitle();
        }

        state.active = !Config.simpleMode && state.bindingVisible;

        menuState.setValue(state);
    }

    /**
     * An expanded FAB is collapsed by changing its current state in place; otherwise a fresh
     * expanded state is built. While a hint is visible, both button colors replace the resource
     * color, and a new hint is marked as seen once.
     */
    public void toggleEditMode() {
        FabState state = getFabState().getValue();
        if (state != null && state.isExpanded) {
            state.isExpanded = false;
            fabState.setValue(state);
        } else {
            state = createFabState();
            HintState hintState = getHintState().getValue();
            if (hintState != null && hintState.isVisible) {
                // This fixed color int overrides the fab_color resource value for both buttons
                // while the hint shows.
                state.cameraColor = -16667815;
                state.openColor = -16667815;
                if (hintState.isNew) {
                    hintState.isNew = false;
                    hintState.isSeen = true;
                    this.hintState.setValue(hintState);
                }
            }
            state.isExpanded = true;
            fabState.setValue(state);
        }
    }

    /**
     * Only hiding is handled: the FAB state is cleared and a visible hint is hidden. Becoming
     * visible does nothing here; updateFabState and postHint rebuild the states.
     */
    public void onVisibilityChanged(boolean state) {
        if (!state) {
            fabState.setValue(null);
            HintState hintState = this.hintState.getValue();
            if (hintState != null && hintState.isVisible) {
                hintState.isVisible = false;
                this.hintState.setValue(hintState);
            }
        }
    }

    /**
     * Create base fab state
     *
     * @return base FAB state
     */
    private FabState createFabState() {
        // Base state for both FAB paths. Document picking needs KitKat or later and an installed
        // app that can handle the open intent.
        FabState state = new FabState();
        state.isVisible = true;
        state.isExpanded = false;
        state.openEnabled = args.openEnabled;
        state.openColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        state.cameraEnabled = args.openCameraEnabled;
        state.cameraColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        state.canPickDocument = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AndroidUtil.canHandle(getApplication(), DeviceInfo.getOpenIntent());
        return state;
    }

    public void refresh() {
        catalog.reload();
    }

    /**
     * Reload when args are not set yet, when args report a change from oldArgs, when the tablet
     * flag differs from the one captured at construction, or when oldArgs asked to scroll to a
     * landscape.
     */
    public boolean shouldReload(LandscapeOrganizerParams oldArgs) {
        if (args == null) {
            return true;
        }

        HostState info = HostController.getInstance().getModel().getHostState();
        if (args.isChangedFrom(oldArgs)
                || isTabletLayout() != info.isTablet()
                || !TextUtils.isEmpty(oldArgs.scrollToLandscape)) {
            return true;
        }

        return false;
    }

    public void onDestroyFragment() {
        Debug.log("LandscapeOrganizerViewModel", "onDestroyFragment");
        // Must run on the main thread, since it touches the countdown that the hide and show
        // callbacks also use.
        Require.checkMainThread();
        cancelDisposeTimer();
    }

    /**
     * A newly attached fragment scrolls on its first load, so no extra scroll is needed on show.
     */
    public void onFragmentAttached() {
        scrolledToSelected = true;
    }

    /**
     * After a detach, the next onFragmentShown scrolls to the selected landscape once.
     */
    public void onFragmentDetached() {
        scrolledToSelected = false;
    }

    /**
     * Hiding starts the dispose countdown (in place of a running one). onFragmentShown and
     * onDestroyFragment cancel it. While hidden, a pick needs no binding confirmation.
     */
    public void onFragmentHidden() {
        Debug.log("LandscapeOrganizerViewModel", "onHideFragment");
        Require.checkMainThread();
        fragmentHidden = true;
        startDisposeTimer();
    }

    /**
     * Cancels the countdown from onFragmentHidden. From now on, picks on a geo-location home may
     * need binding confirmation again.
     */
    public void onFragmentShown() {
        Debug.log("LandscapeOrganizerViewModel", "onShowFragment");
        Require.checkMainThread();
        fragmentHidden = false;
        cancelDisposeTimer();
        // Scroll to the selected landscape once after the fragment was detached; a newly attached
        // fragment scrolls on its first load.
        if (!scrolledToSelected && args.selectedLandscapeId != null) {
            scrolledToSelected = true;
            scrollToSelected();
        }
    }

    /**
     * The target is the category's index in the item list and the item's index inside its
     * category. Example: an item at position 3 of the third category gives ScrollRequest(2, 3). An
     * id the catalog does not know only logs.
     */
    private void scrollToSelected() {
        LandscapeItem item = catalog.findItem(args.selectedLandscapeId);
        if (item == null) {
            Debug.log("LandscapeOrganizerViewModel", "performScrollToSelected: %s NOT found", args.selectedLandscapeId);
            return;
        }

        LandscapeCategory category = catalog.getCategoryMap().get(item.type);

        int categoryPosition = catalog.getItems().getValue().indexOf(category);
        int landscapePosition = category.landscapes.indexOf(item);
        requestScroll(categoryPosition, landscapePosition);
    }

    private void requestScroll(int category, int item) {
        ScrollRequest request = new ScrollRequest(category, item);
        // Posted rather than set, so the request reaches observers on a later main-loop pass.
        scrollRequests.postValue(request);
    }

    /**
     * Any running countdown is canceled first, so at most one timer and one listener exist at a
     * time.
     */
    private void startDisposeTimer() {
        Debug.log("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
        cancelDisposeTimer();
        myDisposeTimer = new Timer(DISPOSE_DELAY, 1);
        DisposeTimerListener disposeTimerListener = new DisposeTimerListener();
        myDisposeTimer.onTick.add(disposeTimerListener);
        myDisposeTimer.start();
    }

    /**
     * Safe to call with no timer. The listeners are removed so a stopped timer keeps no reference
     * back to this view model.
     */
    private void cancelDisposeTimer() {
        if (myDisposeTimer == null) return;
        Debug.log("LandscapeOrganizerViewModel", "cancelDisposeTimer");
        myDisposeTimer.stop();
        myDisposeTimer.onTick.removeAll();
        myDisposeTimer = null;
    }

    /**
     * Only raises disposeFlag; the screen decides what to release.
     */
    private void onDisposeTimeTick() {
        Debug.log("LandscapeOrganizerViewModel", "onDisposeTimeTick");
        disposeFlag.setValue(true);
    }

    /**
     * Native landscapes are sorted 0 in portrait and 1 in any other orientation.
     * An update is sent only when this value actually changes. The "native" category must be
     * present in the map.
     */
    public void onOrientationChanged() {
        Debug.log("LandscapeOrganizerViewModel", "onConfigurationChanged");
        Map<String, LandscapeCategory> categoryMap = catalog.getCategoryMap();
        LandscapeCategory nativeCategory = categoryMap.get("native");

        // Example: portrait gives 0 and landscape gives 1. If native already has 1 and the device
        // is still in landscape, nothing is sent.
        int orientation = getApplication().getResources().getConfiguration().orientation;
        int sortOrder = orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        if (nativeCategory.sortOrder == sortOrder) {
            return;
        }
        nativeCategory.sortOrder = sortOrder;
        ItemUpdate update = new ItemUpdate(nativeCategory.type);
        update.isChanged = true;
        categoryUpdates.setValue(update);
    }

    /**
     * When no id is selected, the location's Default entry counts as selected. Otherwise only the
     * item whose id matches does.
     */
    public boolean isSelected(LandscapeItem item) {
        // Example: no selected id and the Default entry gives true; selected "a" and item "a"
        // gives true; no selected id and any non-default item gives false.
        String selectedId = args.selectedLandscapeId;
        boolean selectedAsDefault = selectedId == null && item.isLocationDefault;
        if (selectedAsDefault) {
            return true;
        }

        return selectedId != null && selectedId.equals(item.id);
    }

    /**
     * This runs on every change of the catalog items. It marks the current item, works out a scroll
     * target, syncs the native sort order and showcase status, and issues the first automatic
     * scroll.
     */
    private void onItemsLoaded() {
        Debug.log("LandscapeOrganizerViewModel", "onItemsLoaded:");
        long start = System.currentTimeMillis();
        List<LandscapeCategory> list = catalog.getItems().getValue();

        LandscapeItem selectedItem = null;
        int scrolledToCategoryIndex = -1;
        int scrolledToLandscapeIndex = -1;

        String selectedId = args.selectedLandscapeId;
        // Expansion is reset only when there is no selection or the id passes
        // LandscapeIdValidator; otherwise every category keeps its expanded flag.
        boolean resetExpansion = selectedId == null || LandscapeIdValidator.isValid(selectedId);

        if (resetExpansion) {
            for (int i = 0; i < list.size(); i++) {
                LandscapeCategory category = list.get(i);
                if ("native".equals(category.type)) continue;
                // On the first load, itemsLoaded is false, so the non-native categories collapse;
                // later loads expand them. The native category is never changed here.
                category.isExpanded = itemsLoaded;
            }
        }

        boolean scrolledTo = false;
        // The scan stops at the first scroll target. Items after it keep their previous isCurrent
        // value.
        completeLoop:
        for (int categoryIndex = 0; categoryIndex < list.size(); categoryIndex++) {
            LandscapeCategory category = list.get(categoryIndex);
            for (int i = 0; i < category.landscapes.size(); i++) {
                LandscapeItem item = category.landscapes.get(i);
                boolean selectedAsDefault = (selectedId == null && item.isLocationDefault);
                boolean selected = selectedAsDefault || selectedId != null && selectedId.equals(item.id);
                item.isCurrent = selected;
                if (selected) {
                    selectedItem = item;
                }

                // An explicit scrollToLandscape wins: the target is the item with that id,
                // selected or not. Without it, the selected item is the target. Example:
                // scrollToLandscape null and selected id at index 4 of category 1 gives target (1,
                // 4).
                if (args.scrollToLandscape != null && args.scrollToLandscape.equals(item.id)
                        || selected && args.scrollToLandscape == null) {
                    scrolledTo = true;
                    scrolledToCategoryIndex = categoryIndex;
                    scrolledToLandscapeIndex = i;
                }

                if (scrolledTo) break completeLoop;
            }
        }

        itemsLoaded = true;

        Map<String, LandscapeCategory> categoryMap = catalog.getCategoryMap();
        menu.setLandscapeHolders(categoryMap);

        boolean isPortrait = getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        LandscapeCategory nativeCategory = categoryMap.get("native");
        // The sort order is set here without sending a category update, unlike
        // onOrientationChanged.
        nativeCategory.sortOrder = isPortrait ? 0 : 1;

        // The recent flag goes only to the category of a matched item whose own isSelected flag is
        // also set.
        if (selectedItem != null && selectedItem.isSelected) {
            categoryMap.get(selectedItem.type).isRecent = true;
        }

        long t = System.currentTimeMillis() - start;
        Debug.log("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in %d ms", t);

        // Loading ends here: the flag is set at once and the progress indicator is switched off by
        // a post.
        loadingFlag.setValue(true);
        loadingState.postValue(BooleanOption.off);
        list = catalog.getItems().getValue();

        ShowcaseStatus status = showcaseStatus.getValue();

        // The status is re-derived from the repository, because a showcase change may have been
        // missed before items arrived. It is set at once: posted, it could land after a later
        // change of the showcase and show a stale status.
        Resource<List<LandscapeCategory>> resource = catalog.getShowcaseRepository().getResults().getValue();
        if (resource != null) {
            ShowcaseStatus newStatus;
            if (resource.isLoading()) {
                newStatus = ShowcaseStatus.loading();
            } else if (resource.isError()) {
                newStatus = ShowcaseStatus.error();
            } else {
                newStatus = ShowcaseStatus.success();
            }
            showcaseStatus.setValue(newStatus);
        }

        // The automatic scroll happens only before the first successful one and never during a
        // restore.
        if (!restoring && firstLoad) {
            // showNew overrides the target: the first hidden item in "near", or its first item if
            // none is hidden. Example: "near" at list index 2 with hidden items at 5 and 7 gives
            // (2, 5). Both a "near" category in the map and one in the list are needed.
            if (args.showNew) {
                scrolledToCategoryIndex = CollectionUtil.indexOf(list, new CollectionUtil.Condition<LandscapeCategory>() {
                    @Override
                    protected boolean condition() {
                        return "near".equals(item.type);
                    }
                });
                LandscapeCategory nearCategory = categoryMap.get("near");

                scrolledToLandscapeIndex = CollectionUtil.indexOf(nearCategory.landscapes, new CollectionUtil.Condition<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        return item.isHidden;
                    }
                });

            /*
                If there are no more hidden items, scroll to first item.
             */
                if (scrolledToLandscapeIndex == -1) {
                    scrolledToLandscapeIndex = 0;
                }
            }

            Debug.log("LandscapeOrganizerViewModel", "onItemsLoaded: scroll to cat=%d, pos=%d", scrolledToCategoryIndex, scrolledToLandscapeIndex);
            // Both indexes must be found; otherwise firstLoad stays true and the next load tries
            // again.
            if (scrolledToCategoryIndex > -1 && scrolledToLandscapeIndex > -1) {
                firstLoad = false;
                ScrollRequest request = new ScrollRequest(scrolledToCategoryIndex, scrolledToLandscapeIndex);
                // Animated only when the parameters asked for a scroll, a new-items view or a
                // specific landscape.
                request.animate = args.scrollToSelected || args.showNew || args.scrollToLandscape != null;
                request.toMiddle = args.scrollToMiddle;
                scrollRequests.postValue(request);
            }
        }

        t = System.currentTimeMillis() - start;
        Debug.log("LandscapeOrganizerViewModel", "onItemsLoaded: finished in %d ms", t);
    }

    /**
     * Unlike onLoadShowcase, it throws when nothing more can load, and it expects the repository
     * to hold a result already. A load that is already running is not restarted, but the status is
     * set to loading either way.
     */
    public void onRetryShowcaseLoad() {
        Debug.log("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
        ShowcaseViewItemRepository repository = catalog.getShowcaseRepository();
        if (!repository.canLoadMore()) {
            throw new IllegalStateException("No more items");
        }

        Resource<List<LandscapeCategory>> resource = repository.getResults().getValue();
        if (!resource.isLoading()) {
            repository.loadMore(2);
        }
        showcaseStatus.setValue(ShowcaseStatus.loading());
        loadingFlag.postValue(Boolean.TRUE);
    }

    /**
     * Returns early when the showcase is disabled, a load is under way, success was already shown,
     * or nothing more can load. Otherwise it starts a load unless one runs and marks the status as
     * loading.
     */
    public void onLoadShowcase() {
        if (!LandscapeShowcaseRepository.sIsEnabled) return;
        ShowcaseStatus status = showcaseStatus.getValue();
        if (status != null && status.isLoading()) {
            return;
        }

        if (status != null && status.isSuccess()) {
            return;
        }

        ShowcaseViewItemRepository repository = catalog.getShowcaseRepository();
        if (!repository.canLoadMore()) {
            return;
        }

        Resource<List<LandscapeCategory>> resource = repository.getResults().getValue();
        // A missing result means nothing has been requested yet, so it counts as not loading.
        if (resource == null || !resource.isLoading()) {
            repository.loadMore(2);
        }

        showcaseStatus.setValue(ShowcaseStatus.loading());
        loadingFlag.postValue(Boolean.TRUE);
    }

    public LiveData<BooleanOption> getLoadingState() {
        return loadingState;
    }

    public LiveData<List<LandscapeCategory>> getLandscapeItems() {
        return catalog.getItems();
    }

    public LiveData<ShowcaseStatus> getShowcaseStatus() {
        return showcaseStatus;
    }

    /**
     * Expands each collapsed category and sends one update for each category it changes; isChanged
     * is not set on these updates. Needs a loaded item list.
     */
    public void markItemsSeen() {
        List<LandscapeCategory> categories = catalog.getItems().getValue();
        for (int i = 0; i < categories.size(); i++) {
            LandscapeCategory category = categories.get(i);
            if (category.isExpanded) continue;
            category.isExpanded = true;
            ItemUpdate update = new ItemUpdate(category.type);
            categoryUpdates.setValue(update);
        }
    }

    /**
     * Requests the tutorial page for the current locale; the address ends with the language code
     * from Localizer.
     */
    public void onTutorialClick(LandscapeCategory category) {
        LandscapeRequest request = new LandscapeRequest();
        request.uri = Uri.parse("http://tutorials.example/tutorial/create_photo_landscape/" + Localizer.getLanguage(Localizer.getLocale()));
        request.kind = 10;
        activityRequests.setValue(request);
    }

    /**
     * With the action mode active, user landscapes toggle selection instead of being picked.
     * Pinned items open the pager on phones only. The Default entry is selected as a null id.
     */
    public void onItemClick(int index, LandscapeItem item) {
        ActionModeState flags = getActionModeState().getValue();

        if (flags != null && flags.active && item.isUserLandscape) {
            menu.toggleLandscape(index, item);
            return;
        }

        HostController controller = HostController.getInstance();
        HostState info = controller.getModel().getHostState();
        if (item.isPinned && !info.isTablet()) {
            pagerEvents.setValue(new PagerState(true));
            return;
        }

        // The Default entry is reported as a null id, which isSelected and onItemsLoaded treat as
        // choosing that entry.
        String landscapeId = item.id;
        if (item.isLocationDefault) {
            landscapeId = null;
        }
        String title = item.title;
        // Stored before the pick, so updatePendingItem can unhide this exact item or clear its
        // category's new flag.
        pendingItem = item;
        selectLandscape(landscapeId, title, Activity.RESULT_OK);
    }

    /**
     * A long press on a user landscape starts selection only when the action mode is not active.
     */
    public boolean onItemLongClick(int index, LandscapeItem item) {
        ActionModeState flags = getActionModeState().getValue();

        if (item.isUserLandscape && (flags == null || !flags.active)) {
            // Reports the long press as consumed only when it started a selection.
            menu.selectLandscape(index, item);
            return true;
        }

        return false;
    }

    /**
     * Opens the pager in plain mode, with currentCategory preselected; a pick there applies at
     * once through onCategorySelected.
     */
    public void showBindingChoice() {
        PagerState state = new PagerState();
        state.isVisible = true;
        state.isConfirmation = false;
        state.selectedIndex = currentCategory;
        state.titles = getTitles();
        pagerState.setValue(state);
    }

    /**
     * Needs a pager state from showBindingChoice or selectLandscape. In plain mode the pager
     * closes and any pending action runs. In confirmation mode it stays open with the new index
     * until onBindingConfirmed. Example: confirmation pager at 0 and the user picks 1 gives
     * categoryChanged true, currentCategory 1, selectedIndex 1, and the pager still visible.
     */
    public void onCategorySelected(int position) {
        PagerState state = pagerState.getValue();
        categoryChanged = state.selectedIndex != position;
        currentCategory = position;

        boolean instantNavigation = !state.isConfirmation;
        if (instantNavigation) {
            state.isVisible = false;
        }

        if (!instantNavigation && categoryChanged) {
            state.selectedIndex = position;
        }

        pagerState.setValue(state);

        // menuState must already hold flags from publishMenuState; they are updated in place with
        // the new title.
        LandscapeFlags flags = menuState.getValue();

        flags.title = getCurrentTitle();
        menuState.setValue(flags);

        if (instantNavigation && myPendingAction != null) {
            myPendingAction.run();
            myPendingAction = null;
        }
    }

    /**
     * The category comes from the pager's selectedIndex, which onCategorySelected updated in
     * confirmation mode. The pager closes, the title is refreshed, and then the deferred result is
     * sent.
     */
    public void onBindingConfirmed() {
        PagerState state = pagerState.getValue();
        int position = pagerState.getValue().selectedIndex;
        categoryChanged = currentCategory != position;
        currentCategory = position;
        state.isVisible = false;
        pagerState.setValue(state);

        LandscapeFlags flags = menuState.getValue();

        flags.title = getCurrentTitle();
        menuState.setValue(flags);

        if (myPendingAction != null) {
            myPendingAction.run();
            myPendingAction = null;
        }
    }

    /**
     * Drops the deferred pick without reporting it. The title is still refreshed, because
     * onCategorySelected may already have changed currentCategory.
     */
    public void clearPendingAction() {
        LandscapeFlags flags = menuState.getValue();
        flags.title = getCurrentTitle();
        menuState.setValue(flags);
        myPendingAction = null;
    }

    /**
     * 0 picks the location name; any other value picks the everywhere title.
     */
    private String getCurrentTitle() {
        CharSequence[] titles = getTitles();
        return (currentCategory == 0 ? titles[0] : titles[1]).toString();
    }

    /**
     * The order matches currentCategory: index 0 is the location's name and index 1 is the
     * localized everywhere label.
     */
    private CharSequence[] getTitles() {
        return new CharSequence[]{
                args.resolvedLocationInfo.getName(),
                Localizer.localize("Everywhere I go")
        };
    }

    public void onGalleryClick() {
        picker.openGallery();
    }

    /**
     * In discovery mode, the hint is cleared and an analytics event is logged before the picker
     * opens.
     */
    public void onBrowseForPhoto() {
        if (picker.isDiscovery()) {
            clearHint();
            Platform.getInstance().analytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
        }
        picker.browseForPhoto();
    }

    /**
     * Code 2 starts a picker restore, which comes back as code 3 once the landscapes can be read;
     * code 3 reloads them and reports. Any other code throws.
     */
    public void onDialogButton(int code) {
        switch (code) {
            case 2:
                picker.startRestore();
                break;

            case 3:
                beginRestore();
                break;

            default:
                throw new IllegalArgumentException("Unexpected code " + code);
        }
    }

    /**
     * Organizes activity results.
     *
     * @param requestCode Code of request
     * @param resultCode  Result code
     * @param data        Extra
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed here fall through and are ignored.
        switch (requestCode) {
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
                picker.onActivityResult(requestCode, resultCode, data);
                break;

            case 5:
                picker.onActivityResult(requestCode, resultCode, data);
                break;

            case 6:
                menu.onActivityResult(resultCode, data);
                break;

            case 4:
                onImportResult(resultCode, data);
                break;
        }
    }

    /**
     * Back collapses the FAB first, then hides the hint. Only after that does it leave with a null
     * selection and RESULT_CANCELED. It always reports the press as handled.
     */
    public boolean onBackPressed() {
        FabState editMode = fabState.getValue();
        if (editMode != null && editMode.isExpanded) {
            editMode.isExpanded = false;
            fabState.setValue(editMode);
            hintState.setValue(new HintState(false));
            return true;
        }

        HintState hintState = this.hintState.getValue();
        if (hintState != null && hintState.isVisible) {
            hintState.isVisible = false;
            this.hintState.setValue(hintState);
            return true;
        }

        // The id is null, so selectLandscape never asks for a binding confirmation here and the
        // cancel result goes out at once.
        selectLandscape(null, null, Activity.RESULT_CANCELED);
        return true;
    }

    public void onEditClick() {
        menu.edit();
    }

    /** Asks for the confirmation; onDeleteConfirmed deletes. */
    public void onDeleteClick() {
        menu.requestDelete();
    }

    public void onDeleteConfirmed() {
        menu.startDelete();
    }

    public void onShareClick() {
        menu.share();
    }

    /** Binds the landscape to the location. */
    public void onBindingClick() {
        menu.openBinding();
    }

    public void onClearSelection() {
        menu.clearSelection();
    }

    /**
     * modified is set first, so selectLandscape skips the binding confirmation and the result
     * reports isModified.
     */
    private void onResultSelection(LandscapeSelection result) {
        modified = true;
        selectLandscape(result.landscapeId, result.title, Activity.RESULT_OK);
    }

    public void openHelp() {
        // Only the kind is set; the observer of activityRequests decides what to open.
        LandscapeRequest request = new LandscapeRequest();
        request.kind = 4;
        activityRequests.setValue(request);
    }

    /**
     * Processes an intent that opens a file containing landscape, or a photo.
     *
     * @param resultCode Result code
     * @param data       Data as Uri
     */
    private void onImportResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();
        // A null info means the file is neither a .yla file nor an image, so an alert is shown and
        // nothing is imported.
        LandscapeFileChecker.FileInfo info = LandscapeFileChecker.getInfo(getApplication(), uri);
        if (info == null) {
            alertState.setValue(new NamedValue(
                    Localizer.localize("Landscape file must have an .yla or image extension?"),
                    0
            ));
            return;
        }

        // .yla files are imported in the background behind a loading indicator; images go to the
        // picker's photo flow.
        if (info.isYla) {
            loadingState.setValue(BooleanOption.on);
            final LandscapeImportTask task = new LandscapeImportTask(uri);
            // The listener removes itself on finish so the task does not keep a reference to the
            // view model. On error, the loading indicator is cleared and an error is shown.
            task.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Object e) {
                    onFinished((Event) e);
                }

                public void onFinished(Event event) {
                    task.onFinishSignal.remove(this);
                    loadingState.setValue(BooleanOption.off);
                    if (task.getError() != null) {
                        alertState.setValue(new NamedValue(Localizer.localize("Error"), 0));
                        return;
                    }

                    // On success, the recent category is reloaded and the imported landscape is
                    // selected, with the task's result uri as its id.
                    catalog.reloadCategory("recent");
                    String id = task.getResultUri().toString();
                    selectLandscape(id, null, Activity.RESULT_OK);
                }
            });
            task.start();
        } else {
            picker.openPhoto(uri, false, false);
        }
    }

    /**
     * The central pick path. For a geo-location home with a real id, while the screen is shown and
     * no picker result came in, it checks whether the new and old items have sortIndex 2. If that
     * differs, or the location is new, the result is deferred into myPendingAction and a
     * confirmation pager opens. Otherwise the result goes out and the info is applied at once.
     */
    private void selectLandscape(final String id, final String title, final int finishCode) {
        String oldId = args.selectedLandscapeId;
        if (id != null && args.isGeoLocationHome && !fragmentHidden && !modified) {
            LandscapeItem selectedItem = catalog.findItem(id);
            LandscapeItem oldItem = catalog.findItem(oldId);

            boolean selectedCommon = selectedItem != null && selectedItem.sortIndex == 2;
            boolean changedType = selectedCommon != (oldItem != null && oldItem.sortIndex == 2);

            if (changedType || args.isNewGeoLocation) {
                // Example: old sortIndex 1 and new 2 preselects category 0; old 2 and new 1
                // preselects currentCategory. The deferred action does not call updatePendingItem.
                int targetCategory = selectedCommon ? 0 : currentCategory;
                myPendingAction = new Runnable() {
                    @Override
                    public void run() {
                        setResult(id, title, finishCode);
                        applyLandscapeInfo(id);
                    }
                };

                PagerState state = new PagerState();
                state.isVisible = true;
                state.isConfirmation = true;
                state.selectedIndex = targetCategory;
                state.titles = getTitles();
                pagerState.setValue(state);

                return;
            }
        }

        // The result comes before the info, because applyLandscapeInfo updates
        // args.selectedLandscapeId, which setResult compares as the selection before the pick.
        setResult(id, title, finishCode);
        applyLandscapeInfo(id);
        updatePendingItem(id);
    }

    /**
     * Selecting a hidden item unhides it and sends its position. Otherwise a category flagged new
     * loses that flag and is pushed to the showcase repository.
     */
    private void updatePendingItem(String id) {
        if (id == null) {
            return;
        }

        // Only the clicked item, when it is the one selected; an earlier click is stale.
        if (pendingItem == null || !id.equals(pendingItem.id)) {
            return;
        }

        boolean moveToTop = false;
        if (pendingItem.isHidden) {
            pendingItem.isHidden = false;
            moveToTop = true;
        }

        Map<String, LandscapeCategory> categoryMap = catalog.getCategoryMap();
        LandscapeCategory category = categoryMap.get(pendingItem.type);

        if (!moveToTop) {
            if (category.isNew) {
                category.isNew = false;
                ItemUpdate update = new ItemUpdate(category.type);
                update.isChanged = true;
                categoryUpdates.setValue(update);
                catalog.getShowcaseRepository().saveGroupState(category);
            }
            return;
        }

        // A hidden item that was just unhidden is reported by its position in its category so the
        // row redraws; its category's isNew flag is left unchanged in that case.
        ItemPosition pos = new ItemPosition();
        pos.type = pendingItem.type;
        pos.position = category.landscapes.indexOf(pendingItem);
        pos.changed = true;
        itemChanges.setValue(pos);
    }

    /**
     * Moves the current mark from the previously selected id to the new one, which also rewrites
     * args.selectedLandscapeId. It then clears the info's new flag and applies the info and the
     * collection. A null id does nothing.
     */
    private void applyLandscapeInfo(String id) {
        if (id == null) return;

        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);

        if (id != null && !id.equals(args.selectedLandscapeId) && args.selectedLandscapeId != null) {
            setLandscapeSelected(args.selectedLandscapeId, false);
        }
        if (id != null) setLandscapeSelected(id, true);

        if (info == null) {
            Debug.error("landscapeInfo is null");
            return;
        }

        info.setNew(false);
        info.apply();
        LandscapeInfoCollection.geti().apply();
    }

    /**
     * Builds the result sent to resultState. For a geo-location home, the resolved city id of the
     * current geo-location is saved first, when there is one.
     */
    private void setResult(final String id, String title, int finishCode) {
        LandscapeResult result = new LandscapeResult();
        if (args.isGeoLocationHome) {
            LocationManager manager = HostController.getInstance().getModel().getLocationManager();
            String cityId = manager.getGeoLocationInfo().getLocationId();
            if (cityId != null) {
                LocationStore.saveCityId(manager.resolveCityId(cityId));
            }
        }

        // isEverywhere is only set for a geo-location home outside selection mode.
        if (args.isGeoLocationHome && !args.selectionMode) {
            result.isEverywhere = currentCategory == 1;
        }
        result.landscapeId = id;
        result.title = title;
        result.isModified = modified;
        result.isUnlocked = unlocked;
        result.isDiscovery = picker.isDiscovery();

        /*
            If we selected a user landscape or changed selection to/from user-landscape, remember
            that so we need to reload the view
         */
        if (id != null) {
            // Example: old selection null and a new user landscape gives a reload; old user and
            // new non-user gives a reload; old non-user and new user gives a reload; both user or
            // both non-user gives none.
            LandscapeItem selectedItem = catalog.findItemInCategory("user", id);
            if (selectedItem != null && args.selectedLandscapeId == null) {
                result.needsReload = true;
            }

            if (args.selectedLandscapeId != null) {
                LandscapeItem oldItem = catalog.findItemInCategory("user", args.selectedLandscapeId);
                if (oldItem != null && selectedItem == null) {
                    result.needsReload = true;
                }

                if (oldItem == null && selectedItem != null) {
                    result.needsReload = true;
                }
            }
        }
        Debug.log("LandscapeOrganizerViewModel", "setResult: %s, modified=%b, unlocked=%b", id, modified, unlocked);
        result.resultCode = finishCode;
        resultState.setValue(result);
    }

    /**
     * An id the catalog does not know changes nothing, not even args.selectedLandscapeId.
     * Otherwise it sets the item's mark, sets or clears args.selectedLandscapeId, and sends the
     * item's position so its row redraws.
     */
    private void setLandscapeSelected(String id, boolean isCurrent) {
        Map<String, LandscapeCategory> categoryMap = catalog.getCategoryMap();
        LandscapeItem item = catalog.findItem(id);
        if (item == null) return;

        item.isCurrent = isCurrent;
        if (!isCurrent) {
            args.selectedLandscapeId = null;
        }
        if (isCurrent) {
            args.selectedLandscapeId = id;
        }

        LandscapeCategory category = categoryMap.get(item.type);
        ItemPosition pos = new ItemPosition();
        pos.type = item.type;
        pos.position = category.landscapes.indexOf(item);
        pos.changed = true;
        itemChanges.setValue(pos);
    }

    /**
     * Like onBrowseForPhoto: in discovery mode the hint is cleared and the camera event is logged
     * before the picker opens the camera.
     */
    public void onCameraClick() {
        if (picker.isDiscovery()) {
            clearHint();
            Platform.getInstance().analytics.logEvent("lo_discovery_open_camera", new Bundle());
        }
        picker.openCamera();
    }

    /**
     * With the read-storage permission, it jumps to the user category, or shows an alert when that
     * category is empty; a "user" category must be in the list. Without the permission, it asks
     * for it with request code 3.
     */
    public void onBrowseLandscapes() {
        boolean hasPermission = ContextUtils.hasPermission(getApplication(), "android.permission.READ_EXTERNAL_STORAGE");
        if (hasPermission) {
            List<LandscapeCategory> list = catalog.getItems().getValue();
            LandscapeCategory userLandscapes = CollectionUtil.find(list, new CollectionUtil.Condition<LandscapeCategory>() {
                @Override
                protected boolean condition() {
                    return "user".equals(item.type);
                }
            });

            if (userLandscapes.landscapes.isEmpty()) {
                alertState.setValue(new NamedValue(
                        Localizer.localize("No landscapes found"),
                        1
                ));
                return;
            }

            Integer index = list.indexOf(userLandscapes);
            categoryIndex.setValue(index);
        } else {
            PermissionRequest request = new PermissionRequest();
            request.permission = "android.permission.READ_EXTERNAL_STORAGE";
            request.rationale = Localizer.localize("A permission required to open files");
            request.requestCode = 3;
            permissionRequests.setValue(request);
        }
    }

    /**
     * Reloading these categories later produces catalog item updates; the first one seen by
     * getCategoryUpdates while restoring reports the outcome.
     */
    private void beginRestore() {
        restoring = true;
        catalog.reloadCategory("user");
        catalog.reloadCategory("recent");
    }

    /**
     * Each call builds a new mediator that merges three sources, so callers should keep and
     * observe the returned object. The restore report is triggered only through this mediator, and
     * it delivers only while it has an active observer.
     */
    public LiveData<ItemUpdate> getCategoryUpdates() {
        final MediatorLiveData result = new MediatorLiveData();
        result.addSource(categoryUpdates, new Observer<ItemUpdate>() {
            @Override
            public void onChanged(ItemUpdate itemUpdate) {
                result.setValue(itemUpdate);
            }
        });

        result.addSource(menu.getMessages(), new Observer<ItemUpdate>() {
            @Override
            public void onChanged(ItemUpdate itemUpdate) {
                result.setValue(itemUpdate);
            }
        });

        result.addSource(catalog.getItemUpdates(), new Observer<ItemUpdate>() {
            @Override
            public void onChanged(ItemUpdate itemUpdate) {
                if (restoring) {
                    List<LandscapeCategory> list = catalog.getItems().getValue();
                    onRestoreFinished(list);
                }

                result.setValue(itemUpdate);
            }
        });

        return result;
    }

    /**
     * Reports success when a "user" category with items exists, otherwise that nothing was found.
     * It jumps to that category only when it has items, and clears restoring so later updates do
     * not report again.
     */
    private void onRestoreFinished(List<LandscapeCategory> list) {
        Debug.log("LandscapeOrganizerViewModel", "onRestoringFinished:");

        LandscapeCategory category = CollectionUtil.find(list, new CollectionUtil.Condition<LandscapeCategory>() {
            @Override
            protected boolean condition() {
                return "user".equals(item.type);
            }
        });

        String msg = Localizer.localize("Your landscapes restored");
        boolean hasItems = category != null && !category.landscapes.isEmpty();
        if (!hasItems) {
            msg = Localizer.localize("No landscapes found");
        }

        // Posted, so the alert and flags arrive after the current update has been delivered.
        alertState.postValue(new NamedValue(msg, 1));
        restoredFlag.postValue(Boolean.FALSE);

        if (hasItems) {
            Integer index = list.indexOf(category);
            categoryIndex.postValue(index);
        }

        restoring = false;
    }

    /**
     * Called when an id is set on unlockedLandscape. A missing item is reported through
     * Require.notNull and nothing is selected. Otherwise the pick is marked as unlocked and
     * selected with the item's title.
     */
    private void onLandscapeChanged(String id) {
        LandscapeItem item = catalog.findItem(id);
        if (item == null) {
            Require.notNull(item, "can not find item for " + id);
            return;
        }

        unlocked = true;
        selectLandscape(id, item.title, Activity.RESULT_OK);
    }

    public void onCloseClick() {
        // Sends a result with a null id and finish code 11, then closes the pager.
        selectLandscape(null, null, 11);
        pagerEvents.setValue(new PagerState(false));
    }

    public LiveData<LandscapeResult> getResultEvent() {
        return resultState;
    }

    /**
     * Exposed as mutable so callers can set an id; setting one runs selectObserver.
     */
    public MutableLiveData<String> getUnlockedLandscape() {
        return unlockedLandscape;
    }

    public LiveData<LandscapeFlags> getMenuStateLive() {
        return menuState;
    }

    /**
     * Exposed as mutable, and toggleEditMode reads it back through this getter.
     */
    public MutableLiveData<FabState> getFabState() {
        return fabState;
    }

    public LiveData<ActionModeState> getActionModeState() {
        return actionModeState;
    }

    public LiveData<Boolean> getLoadingFlag() {
        return loadingFlag;
    }

    public LiveData<ItemPosition> getItemChanges() {
        return itemChanges;
    }

    public LiveData<PagerState> getPagerState() {
        return pagerState;
    }

    public LiveData<PermissionRequest> getPermissionRequests() {
        return permissionRequests;
    }

    public LiveData<LandscapeRequest> getActivityRequests() {
        return activityRequests;
    }

    public LiveData<HintState> getHintState() {
        return hintState;
    }

    public LiveData<NamedValue> getAlertState() {
        return alertState;
    }

    public LiveData<ScrollRequest> getScrollRequests() {
        return scrollRequests;
    }

    public LiveData<Integer> getCategoryIndex() {
        return categoryIndex;
    }

    public LiveData<Boolean> getRestoredFlag() {
        return restoredFlag;
    }

    public LiveData<PagerState> getPagerEvents() {
        return pagerEvents;
    }

    public LiveData<PagerState> getDeleteConfirmation() {
        return deleteConfirmation;
    }

    public LiveData<Boolean> getDisposeFlag() {
        return disposeFlag;
    }

    public boolean isTabletLayout() {
        return tabletLayout;
    }

    /**
     * Forwards the countdown's tick to onDisposeTimeTick. A new instance is added for each
     * countdown started, and cancelDisposeTimer removes it.
     */
    protected class DisposeTimerListener implements EventListener {
        @Override
        public void onEvent(Object e) {
            onTimerTick((Event) e);
        }

        public void onTimerTick(Event event) {
            onDisposeTimeTick();
        }
    }
}
