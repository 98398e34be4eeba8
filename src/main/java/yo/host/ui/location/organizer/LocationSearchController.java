/*
 * Runs the location search panel. It lists recent locations under a "home" row, filters that list
 * locally while the typed text is short, and once the text is long enough it queries the location
 * server after a short delay. A picked location is then selected and the panel closes. open or
 * show must run first, because they set searchView, bind the listeners and start the reveal
 * animation. close unbinds, cancels the info, suggestion and geo-location tasks and clears the
 * home state. Every selection goes through selectLocationAndClose, which fires onSelected and the
 * optional callback. Permission requests and activity launches go to the host through
 * onPermissionRequest and onOpenActivity, and results come back through the public onXxxResult
 * methods.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.RsError;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Localizer;
import rs.lib.task.TaskEvent;
import rs.lib.util.Require;
import rs.lib.util.StringUtil;

import yo.activity.LocationSelectionListener;
import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostController;
import yo.host.geo.GeoLocationMonitor;
import yo.host.geo.GeoLocationRequestTask;
import yo.host.model.location.LocationStore;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.host.ui.location.organizer.event.PermissionRequestEvent;
import yo.lib.android.utils.DeviceInfo;
import yo.lib.android.utils.DimensionUtils;
import yo.lib.android.utils.PermissionUtils;
import yo.lib.android.utils.ContextUtils;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.ui.animation.RevealAnimator;

public class LocationSearchController {
    /**
     * isVisible is true from open or show until close starts. isAnimating is true while the reveal
     * or hide animation runs. Together they make repeated open, show and close calls return early
     * or throw instead of overlapping.
     */
    private boolean isVisible;
    private boolean isAnimating;

    /**
     * The container view passed to bindView. A touch on it dismisses the panel, and the
     * RevealAnimator animates it for both showing and hiding.
     */
    private View backgroundView;
    private LocationSearchView searchView;

    private RevealAnimator showAnimator;

    /**
     * True only while setSearchText calls setText, so the text listener can tell programmatic text
     * from typing and post the search without the debounce delay.
     */
    private boolean isSettingText;

    /**
     * Responsible for fetching and parsing of server location info.
     */
    private LocationInfoDownloadTask infoTask;

    /**
     * If due to some error (like network error) task operation could not be finished,
     * we keep task in member field to have possibility to retry it on user's request without creating
     * a new task instance. We also keep the error in member field.
     */
    private TaskEvent resultTask;
    /**
     * Set together with resultTask by the error listeners. retryLastRequest acts only when both
     * are present.
     */
    private RsError lastError;

    /**
     * Suggestions loading task (can be used to retry if needed).
     */
    private JsonDownloadTask suggestionsTask;

    /**
     * Current search.
     */
    private String pendingSearch;

    /**
     * Non-null only while the current location is being detected. buildItems uses it to show a
     * spinner on the home row, and cancelGeoRequest clears it.
     */
    private GeoLocationRequestTask geoRequestTask;

    /**
     * True if we are searching for 'home'.
     */
    private boolean isHomeSearchStarted;

    /**
     * The most recently scheduled debounced search. Older runnables are not removed from the
     * handler; they are flagged cancelled, and run checks that flag.
     */
    private SearchRunnable searchRunnable;

    /**
     * The last list parsed from the server. search uses it to decide whether a progress state is
     * needed or the old list can stay visible.
     */
    private List<LocationItem> suggestions;

    private LocationSelectionListener callback;
    /**
     * The suggestion whose LocationInfo is being downloaded. infoFinishListener selects it once
     * the download succeeds.
     */
    private LocationItem pendingItem;

    /**
     * hideCurrent makes buildItems strip icons, actions, info buttons and editing from every row.
     * geoDisabled is recomputed by updateGeoState and, in buildItems, decides whether the home row
     * offers "Use current location".
     */
    private boolean hideCurrent;
    private boolean geoDisabled;

    /**
     * Recents or favorites were changed
     */
    private boolean hasChanges;

    /**
     * homeLocationId and homeChanged are what a dismissal by touch, back or the close button
     * reports as the selection. close resets them to null and false, so a plain dismissal reports
     * no location.
     */
    private String homeLocationId;

    /**
     * User has selected another location for "home"
     */
    private boolean homeChanged;
    /**
     * The orientation recorded by show. onConfigurationChanged compares it with the new
     * orientation to decide whether to widen the panel or reopen it.
     */
    private int orientation;
    private final LocationManager locationManager;
    /**
     * onOpened fires after the reveal finishes and onClosed after the hide finishes. onSelected
     * carries a LocationSelectedEvent, onPermissionRequest a PermissionRequestEvent and
     * onOpenActivity an OpenActivityEvent.
     */
    public Signal onOpened = new Signal<>();
    public Signal onClosed = new Signal<>();
    public Signal onSelected = new Signal<>();
    public Signal onPermissionRequest = new Signal<>();
    public Signal onOpenActivity = new Signal<>();
    /**
     * Set by show and reset to false by open. In this mode buildItems lists only the IP-derived
     * location, and every selection is reported as home.
     */
    private boolean ipMode = false;

    /**
     * Debounce in milliseconds between the last keystroke and the server search.
     */
    private long searchDelay = 500;

    /**
     * Created with the Looper of the constructing thread, so the controller must be constructed on
     * the main thread for posted searches and the reopen step to run there.
     */
    private Handler handler = new Handler();

    /**
     * Persisted through LocationStore on close and read back on open or show, so the keyboard
     * reopens only if it was showing when the panel last closed.
     */
    private boolean keyboardVisible = true;
    /**
     * Set by enableGeoLocation so that buildItems shows the current-location form of the home row
     * before the permission and system state agree. It is cleared when onLocationPropertiesFinish
     * finds geo-location off.
     */
    private boolean geoJustEnabled = false;
    private Fragment fragment;
    /**
     * Created lazily by showLocationActionDialog and reused. dispose disposes it.
     */
    private LocationActionDialog actionDialog;


    /**
     * Touches are ignored while animating. Otherwise the panel closes with the current home
     * choice, and false is returned so the touch is not consumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isAnimating) {
                return false;
            }

            selectLocationAndClose(homeLocationId, homeChanged);

            return false;
        }
    };

    /**
     * Fired by the view's close control. It reports the current home choice exactly as the
     * background touch and the back key do.
     */
    private EventListener<Object> closeListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            selectLocationAndClose(homeLocationId, homeChanged);
        }
    };

    private EventListener<String> searchTextListener = new EventListener<String>() {
        @Override
        public void onEvent(String text) {
            onTextChanged(text);
        }

        // Routes typed text three ways. Empty text restores the recents. Text shorter than the
        // minimum length filters the recents locally. Longer text clears the list and schedules a
        // server search. For example, with the default minimum of 3, "lo" filters the recents,
        // while "lon" empties the list and searches after 500 ms unless more typing supersedes it.
        private void onTextChanged(String text) {
            if (!TextUtils.isEmpty(text)) {
                text = text.trim();
            }
            log("onSearchTextChanged: %s", text);
            // Clearing pendingSearch and flagging the previous runnable makes sure only the latest
            // text is ever sent to the server.
            pendingSearch = null;
            if (searchRunnable != null) {
                searchRunnable.cancelled = true;
            }
            int minLength = getMinSearchLength(text);
            if (text.length() == 0) {
                showRecents();
                return;
            }
            if (text.length() < minLength) {
                // Dropping the suggestions here also cancels any running search, so a late server
                // result cannot overwrite the local filter.
                resetSuggestions();
                filterLocations(text);
                return;
            }

            showEmpty();
            pendingSearch = text;
            searchRunnable = new SearchRunnable();
            // Programmatic text from setSearchText is searched on the next loop pass, with no
            // debounce.
            if (isSettingText) {
                handler.post(searchRunnable);
            } else {
                handler.postDelayed(searchRunnable, searchDelay);
            }
        }
    };

    private EventListener voiceListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onVoiceRequested((Event) e);
        }

        // Ignored during animation. Request code 13 starts voice recognition through the fragment;
        // if no activity can handle it, an "Error" toast is shown instead of crashing.
        private void onVoiceRequested(Event e) {
            if (isAnimating) {
                return;
            }

            try {
                DeviceInfo.startVoiceRecognition(fragment, 13);
            } catch (ActivityNotFoundException e1) {
                Debug.logException(e1);
                Toast.makeText(getActivity(), Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private EventListener<Event> retryListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            onRetry(e);
        }

        public void onRetry(Event e) {
            retryLastRequest();
        }
    };

    private EventListener<LocationItem> suggestionSelectedListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem e) {
            onSuggestionPicked(e);
        }

        // The geo request is cancelled first, so a late geo result cannot rewrite the home row
        // while the chosen suggestion is being selected.
        private void onSuggestionPicked(LocationItem item) {
            cancelGeoRequest();
            onSuggestionSelected(item);
        }
    };

    private EventListener<LocationItem> favoriteListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem event) {
            onFavoriteToggled(event);
        }

        // The icon on the home row starts location detection instead of a favorite toggle. For
        // other rows the flag and icon flip and the manager persists the change. hasChanges makes
        // the final LocationSelectedEvent report that recents or favorites were edited.
        private void onFavoriteToggled(LocationItem item) {
            if (item.isHome) {
                detectHomeLocation();
                return;
            }
            hasChanges = true;
            boolean isFavorite = !item.isFavorite;
            item.isFavorite = isFavorite;
            item.iconId = favoriteIcon(isFavorite);
            locationManager.setFavoriteLocation(item.locationId, isFavorite);
        }

    };

    private EventListener<Object> cancelListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            cancelSearch();
        }
    };

    private EventListener<String> fullSearchListener = new EventListener<String>() {
        @Override
        public void onEvent(String text) {
            onFullSearchRequested(text);
        }

        private void onFullSearchRequested(String text) {
            onFullSearch(text);
        }
    };

    private EventListener<LocationItem> infoListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem e) {
            onInfo(e);
        }

        private void onInfo(LocationItem item) {
            onInfoPressed(item);
        }
    };

    public boolean isIpMode() {
        return this.ipMode;
    }

    /**
     * Minimal text length which starts a server search.
     */
    public static int getMinSearchLength(String text) {
        return StringUtil.allowsShortSearch(text) ? 1 : 3;
    }

    public LocationSearchController(Fragment fragment) {
        this.fragment = fragment;
        // The location manager comes from the HostController singleton and is shared with the rest
        // of the host.
        locationManager = HostController.getInstance().getModel().getLocationManager();
    }

    /**
     * Nulls the fragment first, so a hide animation still running later finds no fragment in
     * removeSearchView and stops there. Then it unbinds if visible, cancels all three task kinds,
     * releases the view and drops the permission listeners, dialog and callback. The other signals
     * keep their listeners.
     */
    public void dispose() {
        Require.checkMainThread();
        fragment = null;
        if (this.isVisible) unbind();
        cancelInfoLoadTask();
        cancelGeoRequest();
        cancelSearch();
        if (this.searchView != null) {
            this.searchView.release();
        }
        this.onPermissionRequest.removeAll();
        if (this.actionDialog != null) {
            this.actionDialog.dispose();
            this.actionDialog = null;
        }
        callback = null;
    }

    /**
     * Requires searchView to be set. It stores the touch target, initializes the view once and
     * subscribes every view signal plus the manager's onRecentMoved, which unbind removes again.
     * Voice is enabled only if recognition is available for the fragment's context.
     */
    private void bindView(View top) {
        backgroundView = top;
        backgroundView.setOnTouchListener(touchListener);
        if(!searchView.isInitialized()) {
            searchView.initialize();
        }

        searchView.onClose.add(closeListener);
        searchView.onTextChange.add(searchTextListener);
        searchView.onCancel.add(cancelListener);
        searchView.onFullSearch.add(fullSearchListener);
        searchView.onVoiceClick.add(voiceListener);

        boolean voiceEnabled = DeviceInfo.isVoiceRecognitionAvailable(this.fragment.getContext());

        searchView.onSuggestionSelect.add(suggestionSelectedListener);
        searchView.onInfoClick.add(infoListener);
        searchView.onRetry.add(retryListener);
        searchView.onFavoriteClick.add(favoriteListener);
        searchView.setVoiceEnabled(voiceEnabled);
        searchView.onRemoveRecent.add(removeRecentListener);

        locationManager.onRecentMoved.add(recentMovedListener);

        searchView.onHomeClick.add(locationSelectedListener);
    }

    /**
     * Only the home-search flag survives recreation, under the same key that restoreState reads.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", isHomeSearchStarted);
    }

    public void restoreState(Bundle state) {
        isHomeSearchStarted = state.getBoolean("KEY_HOME_SEARCH_STARTED");

        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", isHomeSearchStarted);
    }

    public void setCallback(LocationSelectionListener callback) {
        this.callback = callback;
    }

    public void setHideCurrent(boolean hideCurrent) {
        this.hideCurrent = hideCurrent;
    }

    /**
     * Turns on app geo-location and rebuilds the list, so the home row shows the current-location
     * form. It then records the last geo-location id as the home choice and marks it changed, so
     * the next dismissal reports that id as home.
     */
    private void enableGeoLocation() {
        locationManager.setGeoLocationEnabled(true);
        geoDisabled = false;
        geoJustEnabled = true;

        showRecents();

        homeLocationId = locationManager.getLastGeoLocationId();
        homeChanged = true;
    }

    /**
     * Only row 0 can be home. If it is, its loading spinner is cleared and that row alone is
     * redrawn; otherwise nothing happens.
     */
    private void clearHomeHighlight() {
        Require.checkMainThread();
       
        List<LocationItem> list = searchView.getItems();

        LocationItem item = null;
        if (!list.isEmpty() && list.get(0).isHome) {
            item = list.get(0);
        }

        if (item == null) {
            return;
        }

        item.isLoading = false;

        searchView.updateItem(0);
    }

    /**
     * Offers "Select location" at position 0 and "Use current location" at position 1. The
     * listener is added once when the dialog is created, so reuse does not stack listeners.
     */
    private void showLocationActionDialog() {
        CharSequence[] items = new CharSequence[]{Localizer.localize("Select location"), Localizer.localize("Use current location")};
        // The dialog instance is reused, with the listener added when it is created.
        if (actionDialog == null) {
            actionDialog = new LocationActionDialog();
            actionDialog.onItemSelected.add(position -> {
                onActionSelected(position);
            });
        }

        actionDialog.show(fragment.getActivity(), items);
    }

    /**
     * Position 0 leads to openHomeSearch through changeHome(false, true). Position 1 leads to
     * changeHome(false, false), the path that enables geo-location.
     */
    private void onActionSelected(Integer position) {
        boolean select = position.intValue() == 0;
        changeHome(false, select);
    }

    private void detectHomeLocation() {
        changeHome(true, false);
    }

    /**
     * The steps run in a fixed order. A select request opens the home search right away. On
     * Android M and later, a permission that was asked for before and now has no rationale shows
     * the settings dialog, while a plain denial emits a permission request. After that, system
     * location being off opens the location settings. Only then does detection or enabling run.
     */
    private void changeHome(boolean detect, boolean select) {
        log("changeHome: detect=%b, select=%b", detect, select);
        if (select) {
            openHomeSearch();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean denied = !ContextUtils.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            // Without a rationale a denial is final ("do not ask again"), but only once asked:
            // before the first request there is no rationale either.
            if (!fragment.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && denied
                    && LocationStore.isLocationPermissionRequested()) {
                showPermissionDeniedDialog();
                return;
            }
            if (denied) {
                // The request code encodes the intent: 2 means detect and 1 means enable.
                // onPermissionResult maps these codes back to the same two paths.
                int requestCode = detect ? 2 : 1;
                // The "requested" flag is stored before asking, so a later denial without a
                // rationale can be told apart from the first-ever request.
                LocationStore.setLocationPermissionRequested(true);
                onPermissionRequest.dispatch(new PermissionRequestEvent(Manifest.permission.ACCESS_FINE_LOCATION, requestCode));
                return;
            }
        }

        if (!locationManager.isAndroidGeoLocationEnabled()) {
            PermissionUtils.openLocationSettings(getActivity());
            return;
        }

        if (detect) {
            detectCurrentLocation();
        } else {
            enableGeoLocation();
        }
    }

    /**
     * Explains the denial and offers a button that opens this app's system details page through
     * the fragment with request code 16. The activity is captured before the dialog opens so its
     * package name is available in the click handler.
     */
    private void showPermissionDeniedDialog() {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(Localizer.localize("YoWindow was denied location access.") + " " + Localizer.localize("Enable location access in YoWindow system settings."));
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.getSettingsTitle()), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                fragment.startActivityForResult(intent, 16);
            }
        });
        builder.create().show();
    }


    /**
     * Opens the location search screen in home mode with request code 15. onActivityResult treats
     * code 15 as a home pick.
     */
    private void openHomeSearch() {
        MainActivity.openLocationSearch(fragment, "", true, 15);

        isHomeSearchStarted = true;
    }

    /**
     * fromIndex and toIndex are positions in the recents list. The view rows are found by the
     * items' recent index, since recents without info have no row.
     */
    private void handleRecentMoved(final int fromIndex, final int toIndex) {
        // fromRow is looked up in the list before it is rebuilt, and toRow in the rebuilt list.
        // For example, with recents A, C and home on row 0, C at index 1 is on row 2. After C
        // moves to index 0 it is on row 1, so the view moves row 2 to row 1 after redrawing it.
        log("handleRecentMoved: %d -> %d", fromIndex, toIndex);

        int fromRow = findRecentRow(searchView.getItems(), fromIndex);
        List<LocationItem> list = buildItems();
        searchView.setItems(list);
        int toRow = findRecentRow(list, toIndex);

        searchView.updateItem(fromRow);

        if (fromRow != toRow) {
            searchView.moveItem(fromRow, toRow);
        }
    }

    /**
     * The home row is excluded explicitly, and because recent indexes start at 0 it never matches
     * the home row's -1 anyway.
     */
    private static int findRecentRow(List<LocationItem> items, final int recentIndex) {
        return CollectionUtil.indexOf(items, new CollectionUtil.Condition<LocationItem>() {
            @Override
            protected boolean condition() {
                return !item.isHome && item.index == recentIndex;
            }
        });
    }

    /**
     * Resets the view state, then retries through the failed task event's target. A pending
     * suggestion failure is checked before an info-download failure, and at most one retry starts
     * per call.
     */
    private void retryLastRequest() {
        searchView.setState(0);

        if (suggestionsTask != null && resultTask != null && lastError != null) {
            showProgress();

            resultTask.target.retry(true, true);
            
            return;
        }

        if (infoTask != null && resultTask != null && lastError != null) {
            showProgress();

            resultTask.target.retry(true, true);
            
        }
    }

    /**
     * Opens the location properties screen with request code 9. The home row passes the ID_HOME
     * alias instead of its resolved id, and an empty id is treated as a programming error.
     * onLocationPropertiesFinish reads back the same "extra_location_id" key.
     */
    private void onInfoPressed(LocationItem item) {
        log("onInfoPressed: %s", item);

        clearHomeHighlight();
        cancelGeoRequest();

        String id = item.isHome ? Location.ID_HOME : item.locationId;
        if (TextUtils.isEmpty(id)) {
            throw new RuntimeException("locationId can't be null");
        }

        Bundle extras = new Bundle();
        extras.putString("extra_location_id", id);
        extras.putBoolean("extra_is_home", item.isHome);

        OpenActivityEvent event = new OpenActivityEvent(9, extras);
        onOpenActivity.dispatch(event);
    }

    private EventListener<LocationItem> locationSelectedListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem e) {
            onLocationSelected(e);
        }

        // The home row was tapped. If location access is blocked or system location is off, the
        // user picks through the action dialog. Otherwise the code goes straight to enabling
        // geo-location.
        private void onLocationSelected(LocationItem item) {
            cancelGeoRequest();

            // A row still showing the spinner from a detection just cancelled above is redrawn
            // without it.
            if (item.isLoading) {
                item.isLoading = false;
                
                searchView.updateItem(0);
            }

            if (needsLocationPermission()) {
                showLocationActionDialog();
                return;
            }

            changeHome(false, false);
        }
    };

    /**
     * A location whose info is already in the shared collection, or the home row, is selected
     * right away with a normalized id. Otherwise the item is parked in pendingItem and its info is
     * downloaded first.
     */
    private void onSuggestionSelected(LocationItem item) {
        log("onSuggestionSelected: %s", item);
        String id = item.locationId;

        LocationInfoCollection lic = LocationInfoCollection.geti();
        LocationInfo info = lic.get(id);
        if (info == null && !item.isHome) {
            this.pendingItem = item;
            loadInfo(id);
        } else {
            item.locationId = LocationUtil.normalizeId(id);
            selectItem(item);
        }
    }

    /**
     * A null item closes the panel immediately with no location.
     */
    private void selectItem(LocationItem item) {
        if (item == null) {
            selectLocationAndClose(null, false);
            return;
        }
        selectLocationAndClose(item.locationId, item.isHome);
    }

    /**
     * Cancels any info download so it cannot select a second location. A null id closes at once
     * and reports nothing picked. Otherwise the panel closes with animation, and the callback is
     * notified before the signal. In IP mode every pick counts as home. close throws if searchView
     * is already gone.
     */
    private void selectLocationAndClose(String id, boolean forHome) {
        log("selectLocationAndClose: id=%s, home=%b", id, forHome);

        cancelInfoLoadTask();

        if (id == null) {
            close(true);
            onSelected.dispatch(new LocationSelectedEvent(null, forHome, hasChanges));
            return;
        }
        
        if (ipMode) {
            forHome = true;
        }
        close(false);
        if (this.callback != null) {
            this.callback.onLocationSelected(id, forHome);
        }
        onSelected.dispatch(new LocationSelectedEvent(id, forHome, hasChanges));
    }

    /**
     * A null id is reported, and thrown only under Debug.forceRethrow. Otherwise any earlier
     * download is cancelled, the suggestions are cleared, progress is shown and a manual,
     * retryable info task is started whose finish and error listeners this class detaches.
     */
    private void loadInfo(final String locationId) {
        log("loadInfo: %s", locationId);

        if (locationId == null) {
            if (Debug.forceRethrow) {
                throw new RuntimeException("locationId is null, unexpected");
            } else {
                Debug.error("LocationSearchController.loadInfo(), locationId=null", Require.stackTrace(new Throwable()));
            }
            return;
        }

        cancelInfoLoadTask();
        resetSuggestions();

        showProgress();

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);

        this.infoTask = new LocationInfoDownloadTask(request, locationManager);
        this.infoTask.userCanRetryAfterError = true;
        this.infoTask.onErrorSignal.add(this.infoErrorListener);
        this.infoTask.onFinishSignal.add(this.infoFinishListener);
        this.infoTask.manual = true;
        this.infoTask.start();
    }

    private void cancelInfoLoadTask() {
        if (this.infoTask == null) {
            return;
        }
        log("cancelInfoLoadTask: task cancelled");
        // Listeners are removed before cancelling, so the cancellation cannot reach
        // infoFinishListener and select pendingItem.
        this.infoTask.onErrorSignal.remove(this.infoErrorListener);
        this.infoTask.onFinishSignal.remove(this.infoFinishListener);
        this.infoTask.cancel();
        this.infoTask = null;
    }

    private EventListener infoFinishListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onInfoFinish((Event) e);
        }

        // A failed task keeps both listeners for Retry and selects nothing. Otherwise the error
        // listener is detached here by hand. A cancelled task is dropped without selecting
        // pendingItem.
        public void onInfoFinish(Event e) {
            log("onInfoLoadFinish");
            if (infoTask.getError() != null) return;
            infoTask.onErrorSignal.remove(infoErrorListener);

            if (infoTask.isCancelled()) {
                infoTask = null;
                return;
            }

            hideProgress();
            
            infoTask = null;

            // The id is normalized the same way as for an item whose info was cached, so both
            // paths hand the same id format to selectLocationAndClose.
            pendingItem.locationId = LocationUtil.normalizeId(pendingItem.locationId);

            selectItem(pendingItem);
        }
    };

    private EventListener closeFinishedListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onCloseFinished((Event) event);
        }

        // Fired by the hide animation started in close and finishes teardown exactly as an
        // immediate close does.
        public void onCloseFinished(Event e) {
            onHideAnimationFinished();
        }

    };

    private EventListener infoErrorListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onInfoError((Event) event);
        }

        // preventDefault is called on the error event, and the event and error are kept so that
        // the Retry control can restart this same task through retryLastRequest.
        public void onInfoError(Event e) {
            TaskEvent task = (TaskEvent) e;
            RsError ex = infoTask.getError();
            task.preventDefault();

            showError();

            resultTask = task;
            lastError = ex;
        }
    };

    private EventListener suggestionsErrorListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onSuggestionsError((Event) event);
        }

        // Like the info error path, it keeps the event and error for retry and shows the error
        // state after hiding progress.
        public void onSuggestionsError(Event e) {
            TaskEvent taskEvent = (TaskEvent) e;
            JsonDownloadTask task = suggestionsTask;
            hideProgress();

            RsError error = task.getError();
            taskEvent.preventDefault();

            showError();

            lastError = error;
            resultTask = taskEvent;
        }
    };

    private EventListener suggestionsFinishListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onSuggestionsFinish((Event) event);
        }

        // A failed task keeps its reference and its retry data and shows nothing. On success the
        // error listener is detached and the field cleared. A cancelled task is dropped, and an
        // empty array shows a "Nothing was found" message built from pendingSearch.
        public void onSuggestionsFinish(Event e) {
            JsonDownloadTask task = suggestionsTask;
            hideProgress();

            suggestionsTask.onErrorSignal.remove(suggestionsErrorListener);
            boolean success = task.getError() == null;

            log("onSuggestionsLoadFinish: success=%b", success);
            if (!success) {
                return;
            }
            suggestionsTask = null;
            if (task.isCancelled()) {
                return;
            }

            JSONArray jsonArray = task.getJsonArray();

            log("onSuggestionsLoadFinish: size=%d", jsonArray.length());

            if (jsonArray.length() == 0) {
                if (pendingSearch != null) {
                    String title = Localizer.format("Nothing was found for \"{0}\"", pendingSearch);
                   searchView.showMessage(title);
                }
                return;
            }
            // Each object supplies "geoname_id" as the id and "value" as the title, and the array
            // position becomes the row index. A JSONException stops the loop and keeps the rows
            // parsed so far: if entry 2 of 3 lacks "value", only entry 1 is shown.
            List<LocationItem> items = new ArrayList<>(jsonArray.length());
            try {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    String id = object.getString("geoname_id");
                    String name = object.getString("value");
                    JsonUtil.verify(object);

                    String country = object.getString("name");

                    LocationItem item = new LocationItem();
                    item.index = i;
                    item.title = name;
                    item.locationId = id;
                    item.infoVisible = false;
                    items.add(item);
                }
            } catch (JSONException e2) {
                Debug.logException(e2);
            } catch (Exception e3) {
                // Other failures are rethrown with the search URL attached only under
                // Debug.forceRethrow; otherwise they are swallowed and the partial list is still
                // shown.
                if (Debug.forceRethrow) {
                    RuntimeException re = new RuntimeException("searchUrl=" + task.getUrl());
                    re.initCause(e3);
                    throw re;
                }
            }

            // Saved so that the next search can keep this list on screen instead of switching to
            // progress.
            suggestions = items;

            showSuggestions(items);
        }
    };

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Called on return from the app settings page. Permission may have changed there, so the geo
     * state is recomputed before the list is rebuilt.
     */
    public void onAppSettingsResult(int code, Intent data) {
        Require.checkMainThread();
        updateGeoState();
        showRecents();
    }

    /**
     * data must be non-null. A changed location marks home as changed, recomputes the geo state
     * and rebuilds the list. A rename alone rebuilds the list and redraws the row whose id matches
     * the returned one. geoJustEnabled is dropped whenever app geo-location is now off.
     */
    public void onLocationPropertiesFinish(int code, Intent data) {
        Require.checkMainThread();
        final String locationId = data.getStringExtra("extra_location_id");
        boolean locationChanged = data.getBooleanExtra("extra_location_changed", false);
        boolean renamed = data.getBooleanExtra("extra_location_renamed", false);

        log("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, locationChanged, renamed);

        if (locationChanged) {
            homeChanged = true;
        }

        if (locationChanged) {
            updateGeoState();
        }

        if (!locationManager.isGeoLocationEnabled()) {
            geoJustEnabled = false;
        }

        if (locationChanged) {
            showRecents();
            return;
        }

        if (!renamed) {
            return;
        }

        List<LocationItem> list = buildItems();

        int index = CollectionUtil.indexOf(list, new CollectionUtil.Condition<LocationItem>() {
            @Override
            protected boolean condition() {
                return locationId.equals(item.locationId);
            }
        });

        searchView.setItems(list);
        searchView.updateItem(index);
    }

    /**
     * A location picked in the full search (14) or in the home search (15): the home search's pick
     * becomes the fixed home (geo-location off), as "Select location" offers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data must be non-null. Code 14, the full search, is reported as a normal pick. Code 15
        // also turns geo-location off and stores the pick as the selected home first.
        String id = data.getStringExtra("locationId");
        boolean forHome = requestCode == 15;
        if (forHome) {
            locationManager.setGeoLocationEnabled(false);
            locationManager.selectLocation(id, true);
        }
        selectLocationAndClose(id, forHome);
    }

    /**
     * Accepts only the codes that changeHome sent. A refusal falls back to choosing home by hand.
     * When permission is granted but system location is off, the location settings open. Otherwise
     * code 1 enables geo-location and code 2 detects the current location.
     */
    public void onPermissionResult(int code, boolean isAllowed) {
        boolean select = code == 1;
        boolean detect = code == 2;
        if (!select && !detect) {
            throw new IllegalArgumentException("Unexpected code " + code);
        }

        if (!isAllowed) {
            openHomeSearch();
            return;
        }

        if (!locationManager.isAndroidGeoLocationEnabled()) {
            PermissionUtils.openLocationSettings(getActivity());
            return;
        }

        if (select) {
            enableGeoLocation();
            return;
        }

        if (detect) {
            detectCurrentLocation();
        }
    }

    /**
     * Expects the home row at row 0. The row shows a spinner and its action while a geo request
     * runs with a 10-second timeout, and geoResultListener receives the result.
     */
    private void detectCurrentLocation() {
        LocationItem item = searchView.getHomeItem();

        item.isLoading = true;
        item.actionVisible = true;

        searchView.updateItem(0);

        GeoLocationMonitor monitor = (GeoLocationMonitor) locationManager.getGeoLocationMonitor();
        geoRequestTask = new GeoLocationRequestTask(monitor);
        geoRequestTask.onFinishSignal.add(geoResultListener);

        geoRequestTask.timeout = 10000;
        geoRequestTask.start();
    }

    private EventListener geoResultListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onGeoResult((Event) event);
        }

        // A located place is stored as the home location even if the row has since gone. The row
        // then gets the new title and id, and when home is the selected location the new id
        // becomes the pending home choice. A failure with an error shows a long network-error
        // toast. The request is cleared, which detaches this listener.
        public void onGeoResult(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            GeoLocationRequestTask task = (GeoLocationRequestTask) taskEvent.getTask();
            LocationInfo info = task.info;
            String id = info == null ? null : info.getId();
            log("onGeoLocationRequestFinished: location=%s", id);

            if (info != null) {
                locationManager.selectHomeLocation(info);
            }
            
            List<LocationItem> items = searchView.getItems();
            LocationItem item = null;
            if (!items.isEmpty() && items.get(0).isHome) {
                item = items.get(0);
            }

            if (item == null) {
                cancelGeoRequest();
                return;
            }

            if (info != null) {
                item.title = homePrefix() + info.formatTitle();
                item.locationId = info.getId();
                if (Location.ID_HOME.equals(locationManager.getSelectedId())) {
                    homeLocationId = item.locationId;
                    homeChanged = true;
                }
            } else if (task.getError() != null) {
                Toast.makeText(fragment.getActivity(), Localizer.localize("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }

            cancelGeoRequest();

            item.isLoading = false;

            searchView.updateItem(0);
        }

    };


    /**
     * Used when the user submits the text. Empty text is ignored. For text that is too short, such
     * as "ab" when short search is not allowed, a message is shown. Otherwise the full search
     * screen opens with request code 14, and onActivityResult handles its pick.
     */
    private void onFullSearch(String text) {
        cancelGeoRequest();
        clearHomeHighlight();

        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
        }
        log("onFullSearch: %s", text);
        if (searchRunnable != null) {
            searchRunnable.cancelled = true;
        }
        int minLength = getMinSearchLength(text);
        int length = text.length();
        if (length == 0) {
            return;
        }

        boolean ipSearch = StringUtil.allowsShortSearch(text);
        if (length < minLength && !ipSearch) {
            String msg = Localizer.localize("Enter at least 3 characters");
            searchView.showMessage(msg);
            return;
        }

        MainActivity.openLocationSearch(fragment, text, false, 14);
    }

    /**
     * Changes the text through the view, so the text listener runs as usual. isSettingText makes
     * that listener search on the next handler pass instead of waiting for the debounce.
     */
    public void setSearchText(String text) {
        Require.notNull(this.searchView, "Search view NULL");

        if (this.searchView == null) {
            Debug.error("Search view NULL");
            return;
        }
        isSettingText = true;
        this.searchView.setText(text);
        isSettingText = false;
    }

    /**
     * Drops the stored and displayed suggestions, cancels any pending search and returns the view
     * to its normal state.
     */
    private void resetSuggestions() {
        suggestions = null;
        cancelSearch();
        searchView.clearSuggestions();
        searchView.setState(0);
    }

    private void cancelSearch() {
        if (suggestionsTask != null) {
            log("cancelSearch: task canceled");
            // Finish listeners are removed before cancelling, so a cancelled download cannot show
            // its results.
            suggestionsTask.onFinishSignal.removeAll();
            suggestionsTask.cancel();
        }
        suggestionsTask = null;
        if (searchRunnable != null) {
            searchRunnable.cancelled = true;
        }
        searchRunnable = null;
    }

    /**
     * Any previous search is cancelled first. The URL asks the location server for up to 30
     * matches in the current UI language. Progress is shown only when no earlier suggestions are
     * on screen, so refining a query keeps the old results visible until new ones arrive.
     */
    private void search(String text) {
        log("search: %s", text);
        cancelSearch();

        if (text == null) {
            return;
        }

        String locationFragment = "search";
        String server = YoServer.geti().locationServerUrl;
        LocationServer infoServer = LocationServer.geti();
        String languageId = Localizer.getLanguage(Localizer.getLocale());
        String url = infoServer.composeLocationSearchUrl(server, text, languageId, 30, locationFragment);
        Require.notNull(url, "searchUrl null");

        if (url == null) {
            return;
        }

        boolean hasSuggestions = text.length() >= getMinSearchLength(text) && suggestions != null && !suggestions.isEmpty();
        if (!hasSuggestions) {
            showProgress();
        }

        JsonDownloadTask task = new JsonDownloadTask(url);
        task.userCanRetryAfterError = true;
        task.onErrorSignal.add(this.suggestionsErrorListener);
        task.onFinishSignal.add(this.suggestionsFinishListener);
        this.suggestionsTask = task;
        task.start();
    }

    private void showProgress() {
        log("showProgress");
        searchView.setState(1);
    }

    private void log(String message, Object... args) {
        Debug.log("LocationSearchController", message, args);
    }

    private void showRecents() {
        List<LocationItem> items = this.buildItems();
        this.searchView.showItems(items, true);
    }

    /**
     * Case-insensitive prefix match on titles, using the default locale's lowercase. The home row
     * is compared without its "Home: " prefix, so "lo" matches both "London" and "Home: Lodz".
     * Icons and action buttons are hidden on the filtered rows.
     */
    private void filterLocations(String text) {
        List<LocationItem> items = this.buildItems();
        List<LocationItem> filtered = new ArrayList<LocationItem>();

        String s = text.toLowerCase();
        for (int i = 0, n = items.size(); i < n; i++) {
            LocationItem item = items.get(i);
            String title = item.title;
            if (item.isHome) {
                title = title.replace(this.homePrefix(), "");
            }
            item.iconId = 0;
            item.actionVisible = false;
            if (title.toLowerCase().startsWith(s)) {
                filtered.add(item);
            }
        }

        searchView.showItems(filtered, true);
    }

    private void showEmpty() {
        this.searchView.showItems(Collections.EMPTY_LIST, true);
    }

    private Activity getActivity() {
        return this.fragment.getActivity();
    }

    private View findViewById(int id) {
        return this.fragment.getActivity().findViewById(id);
    }

    /**
     * Consumed only while the panel is visible. Back then closes with the current home choice,
     * like a background touch.
     */
    public boolean onBackPressed() {
        if (!this.isVisible) return false;
        this.selectLocationAndClose(this.homeLocationId, this.homeChanged);
        return true;
    }

    /**
     * Uses a view and container supplied by the caller, unlike show, which inflates its own.
     * searchView is assigned before the animation check, so a call during an animation still swaps
     * the view. The keyboard is restored 200 ms after the reveal starts.
     */
    public void open(LocationSearchView view, ViewGroup top) {
        Require.checkMainThread();
        ipMode = false;
        hasChanges = false;

        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);
        searchView = view;

        if (isAnimating) {
            return;
        }

        Require.isTrue(!isVisible, "illegal state");
        updateGeoState();

        isVisible = true;
        isAnimating = true;

        bindView(top);
        showRecents();

        View revealView = searchView.findViewById(R.id.suggestions_section);
        showAnimator = new RevealAnimator(backgroundView);
        showAnimator.onStartSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                onRevealStarted((Event) event);
            }

            public void onRevealStarted(Event e) {
                backgroundView.setVisibility(View.VISIBLE);

            }
        });
        showAnimator.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                onRevealFinished((Event) event);
            }

            public void onRevealFinished(Event e) {
                onShowAnimationFinished();
            }
        });
        showAnimator.reveal(revealView);

        backgroundView.postDelayed(new Runnable() {

            @Override
            public void run() {
                keyboardVisible = LocationStore.isKeyboardVisible();
                searchView.setActive(true);
                if (keyboardVisible) {
                    searchView.showKeyboard();
                }
            }

        }, 200L);

    }

    /**
     * Inflates the panel into search_container and throws if the panel is already visible or the
     * container is not empty. On tablets or in landscape the width is fixed at 420 dp. The
     * container itself becomes the touch-catching background, and the keyboard state is restored
     * immediately.
     */
    public void show(boolean ipMode) {
        Require.checkMainThread();
        this.ipMode = ipMode;
        hasChanges = false;

        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);

        if (isAnimating) {
            return;
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.search_container);

        if (isVisible) throw new IllegalStateException("Already shown");
        if (this.searchView != null || container.getChildCount() > 0)
            throw new IllegalStateException("SearchView already added");
        this.searchView = (LocationSearchView) ((LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.location_search_view, container, false);
        boolean isTablet = this.fragment.getResources().getBoolean(R.bool.large_screen);
        orientation = this.fragment.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isTablet || isLandscape) {
            ViewGroup.LayoutParams params = searchView.getLayoutParams();
            params.width = DimensionUtils.dpToPx(this.fragment.getContext(), 420);
            searchView.setLayoutParams(params);
        }
        container.addView(this.searchView);

        updateGeoState();

        this.isVisible = true;
        this.isAnimating = true;

        bindView(findViewById(R.id.search_container));

        this.showRecents();

        View revealView = this.searchView.findViewById(R.id.suggestions_section);
        this.showAnimator = new RevealAnimator(backgroundView);
        showAnimator.onStartSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                onRevealStarted((Event) event);
            }

            public void onRevealStarted(Event e) {
                backgroundView.setVisibility(View.VISIBLE);

            }
        });
        showAnimator.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                onRevealFinished((Event) event);
            }

            public void onRevealFinished(Event e) {
                onShowAnimationFinished();
            }
        });
        showAnimator.reveal(revealView);

        keyboardVisible = LocationStore.isKeyboardVisible();
        searchView.setActive(true);
        if (keyboardVisible) {
            searchView.showKeyboard();
        }
    }

    private EventListener removeRecentListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onRemoveRecent((Integer) event);
        }

        // The event carries a view row index, so the row is read from the current view items. The
        // manager removes it from recents, and the list update arrives through onRecentMoved or a
        // later rebuild.
        public void onRemoveRecent(Integer index) {
            LocationItem item = searchView.getItems().get(index);

            locationManager.removeRecent(item.locationId);

            hasChanges = true;
        }

    };

    private EventListener<LocationManager.RecentMoved> recentMovedListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onRecentMoved((LocationManager.RecentMoved) event);
        }

        public void onRecentMoved(LocationManager.RecentMoved e) {
            handleRecentMoved(e.from, e.to);
        }

    };

    /**
     * geoDisabled becomes true in two cases: app geo-location is off outside IP mode, or it is on
     * but the fine-location permission or system location is missing. For example, when geo is on
     * but system location is off, the home row offers its action.
     */
    private void updateGeoState() {
        geoDisabled = !ipMode && !locationManager.isGeoLocationEnabled();

        boolean hasAppLocationPermissions = ContextUtils.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean geoLocationEnabled = locationManager.isAndroidGeoLocationEnabled();

        if (locationManager.isGeoLocationEnabled() && (!hasAppLocationPermissions || !geoLocationEnabled)) {
            geoDisabled = true;
        }
    }

    /**
     * The keyboard state is saved even when an animation makes the call return early. After that,
     * close throws if the panel was already closed, unbinds, cancels every task and clears the
     * home state. With immediately set, teardown runs synchronously; otherwise it waits for the
     * hide animation.
     */
    public void close(boolean immediately) {
        if (this.searchView == null) throw new IllegalStateException("SearchView already removed");
        this.keyboardVisible = this.searchView.isKeyboardVisible();
        LocationStore.setKeyboardVisible(this.keyboardVisible);
        Require.checkMainThread();
        log("close: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);
        if (isAnimating) return;
        if (!this.isVisible) throw new IllegalStateException("Closed already");

        this.isVisible = false;
        this.isAnimating = true;

        unbind();
        cancelInfoLoadTask();
        this.cancelSearch();
        cancelGeoRequest();

        isHomeSearchStarted = false;
        geoDisabled = false;
        homeLocationId = null;
        homeChanged = false;

        if (immediately) {
            onHideAnimationFinished();
            return;
        }

        this.showAnimator = new RevealAnimator(backgroundView);
        this.showAnimator.onFinishSignal.add(this.closeFinishedListener);
        this.showAnimator.hide();
    }

    /**
     * May be called only while the panel is shown. On phones, turning away from portrait widens
     * the panel to 420 dp. Turning back to portrait closes it at once and reopens it on the next
     * loop pass, after the old view is removed, so show can inflate a fresh full-width view.
     * Tablets keep their layout.
     */
    public void onConfigurationChanged() {
        log("onConfigurationChanged");


        if (!isVisible) throw new IllegalStateException("Window NOT shown");

        boolean isTablet = fragment.getResources().getBoolean(R.bool.large_screen);
        int newOrientation = fragment.getResources().getConfiguration().orientation;

        if (!isTablet && orientation != newOrientation) {
            if (newOrientation != Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.LayoutParams params = searchView.getLayoutParams();
                params.width = DimensionUtils.dpToPx(fragment.getContext(), 420);
                searchView.setLayoutParams(params);
            } else {
                close(true);
                log("onConfigurationChanged: reopening search");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        show(ipMode);
                    }

                });
            }

        }

        orientation = newOrientation;
    }

    /**
     * Clears the animator and the animating flag before dispatching onOpened, so listeners may
     * call close right away.
     */
    private void onShowAnimationFinished() {
        log("onShowAnimationFinished");

        showAnimator = null;
        isAnimating = false;
        onOpened.dispatch(null);

    }

    /**
     * Undoes what bindView attached to the background and to the location manager, and releases
     * the view.
     */
    private void unbind() {
        backgroundView.setOnTouchListener(null);

        if (searchView != null) {
            searchView.release();
        }

        locationManager.onRecentMoved.remove(recentMovedListener);
    }

    /**
     * The view is hidden and cleared, and the flags are reset before onClosed is dispatched. The
     * inflated view is removed last, after listeners have been notified.
     */
    private void onHideAnimationFinished() {
        backgroundView.setVisibility(View.INVISIBLE);
        searchView.clear();
        isAnimating = false;
        showAnimator = null;
        onClosed.dispatch(null);
        removeSearchView();
    }

    private void removeSearchView() {
        // After dispose (the picker finished while the hide animation ran) there is no activity.
        if (fragment == null) return;
        // If the container is missing or already empty, there is nothing to remove and searchView
        // is left as it is.
        ViewGroup container = (ViewGroup) findViewById(R.id.search_container);

        if (container == null || container.getChildCount() == 0) {
            return;
        }

        if (this.searchView != null) {
            this.searchView.release();
        }

        container.removeAllViews();
        this.searchView = null;
    }

    /**
     * In IP mode the list holds one row for the IP-derived location, or none when its info is not
     * cached. Otherwise the home row comes first with index -1, followed by one row per recent
     * whose info is cached. For example, recents A, B, C with B uncached give rows home, A(0),
     * C(2).
     */
    private List<LocationItem> buildItems() {
        if (this.ipMode) {
            List<LocationItem> items = new ArrayList<LocationItem>();
            IpLocationInfo info = this.locationManager.getIpLocationInfo();
            if (info != null) {
                LocationInfo location = LocationInfoCollection.geti().get(info.getLocationId());
                if (location == null) return items;
                LocationItem item = new LocationItem();
                item.index = 0;
                item.title = location.getName();
                item.locationId = location.getId();
                item.infoVisible = false;
                items.add(item);
            }
            return items;
        }
        List<String> recents = locationManager.getRecentLocations();

        LocationInfoCollection locationCollection = LocationInfoCollection.geti();

        List<LocationItem> items = new ArrayList<>(recents.size());
        LocationItem home = new LocationItem();
        home.iconId = R.drawable.ic_my_location_grey_24dp;
        home.subtitle = Localizer.localize("\"Home\" is opened on app launch");

        // Resolves the home alias to a concrete id. The current-location branch below may replace
        // it with the last geo-location id.
        String homeId = locationManager.resolveId(Location.ID_HOME);

        boolean showCurrentLocation = locationManager.isGeoLocationEnabled() && ContextUtils.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                && locationManager.isAndroidGeoLocationEnabled();
        // The current-location form needs app geo-location, the permission and system location
        // together. geoJustEnabled bypasses those checks right after enabling.
        if (showCurrentLocation || geoJustEnabled) {
            String geoLocationId = locationManager.getLastGeoLocationId();
            if (geoLocationId != null) {
                homeId = geoLocationId;
            }

            home.iconId = R.drawable.ic_near_me_grey_24dp;
            showCurrentLocation = true;
        }

        LocationInfo info = null;
        if (homeId != null) {
            info = LocationInfoCollection.geti().get(homeId);
        }

        String homeTitle = null;

        if (info != null) {
            homeTitle = homePrefix() + info.formatTitle();
        }

        // Without cached info for the home id, the row reads "Home ?" and carries no location id.
        if (homeTitle == null) {
            homeTitle = Localizer.localize("Home") + " ?";
        }

        home.index = -1;
        home.title = homeTitle;
        home.locationId = info != null ? info.getId() : null;
        home.infoVisible = !hideCurrent;
        home.isHome = true;
        home.iconEnabled = !showCurrentLocation;

        if (geoJustEnabled) {
            home.iconEnabled = false;
        }

        // A spinner is shown only in fixed-home mode while a detection started by the favorite
        // icon is running.
        if (!showCurrentLocation && geoRequestTask != null) {
            home.isLoading = true;
        }

        if (!showCurrentLocation && geoDisabled) {
            home.actionVisible = true;
            home.actionTitle = Localizer.localize("Use current location");
            home.actionIconId = R.drawable.ic_near_me_white_24dp_v;
            home.actionTextOnly = false;

            // Without permission or system location, the action becomes a text-only "Change"
            // button instead of "Use current location".
            if (!hasLocationAccess()) {
                home.actionTitle = Localizer.localize("Change");
                home.actionIconId = 0;
                home.actionTextOnly = true;
            }
        }

        if (hideCurrent) {
            home.iconEnabled = false;
            home.actionVisible = false;
            home.iconId = 0;
        }

        items.add(home);

        for (int i = 0, n = recents.size(); i < n; i++) {
            String recentId = recents.get(i);
            LocationInfo locationInfo = locationCollection.get(recentId);
            if (locationInfo == null) {
                Debug.warn(String.format("collectRecents: info null for id %s", recentId));
                continue;
            }

            LocationItem item = new LocationItem();
            item.index = i;
            item.title = locationInfo.getName();
            item.locationId = locationInfo.getId();
            item.infoVisible = true;

            boolean isFav = locationManager.isFavorite(recentId);
            item.iconId = favoriteIcon(isFav);
            item.isFavorite = isFav;
            item.iconEnabled = true;

            item.editable = true;

            if (hideCurrent) {
                item.iconId = 0;
                item.iconEnabled = false;
                item.editable = false;
                item.infoVisible = false;
            }

            items.add(item);
        }

        return items;
    }

    /**
     * True when a permission request would have no effect because it was asked before and refused
     * without a rationale, or when system location is off. In those cases the user is sent to the
     * action dialog instead.
     */
    private boolean needsLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean denied = !ContextUtils.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            boolean noRationale = !fragment.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            if (denied && noRationale && LocationStore.isLocationPermissionRequested()) {
                return true;
            }
        }

        return !locationManager.isAndroidGeoLocationEnabled();
    }

    /**
     * Unlike needsLocationPermission, any denied permission counts here, whether or not it was
     * ever requested.
     */
    private boolean hasLocationAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState = fragment.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean denied = permissionState == PackageManager.PERMISSION_DENIED;
            if (denied) {
                return false;
            }
        }
        return locationManager.isAndroidGeoLocationEnabled();
    }

    /**
     * The same localized prefix builds home titles here and in onGeoResult and is stripped again
     * in filterLocations, so these must stay consistent.
     */
    private String homePrefix() {
        return Localizer.localize("Home") + ": ";
    }

    private void showSuggestions(List<LocationItem> items) {
        log("showSuggestions: count %d", items.size());
        searchView.setState(0);
        searchView.showItems(items, true);
    }

    private void hideProgress() {
        log("hideProgress");
        searchView.setState(0);
    }

    private void showError() {
        log("showError");
        searchView.showError(Localizer.localize("Error"));
    }

    /**
     * The finish listener is removed before cancelling, so a cancelled request never updates the
     * home row.
     */
    private void cancelGeoRequest() {
        Require.checkMainThread();
        if (geoRequestTask != null) {
            log("cancelGeoRequest: task cancelled");
            geoRequestTask.onFinishSignal.remove(geoResultListener);
            geoRequestTask.cancel();
            geoRequestTask = null;
        }
    }

    private int favoriteIcon(boolean value) {
        return value ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * Reads pendingSearch when it runs, not when it is created, so the latest text is the one
     * searched.
     */
    private class SearchRunnable implements Runnable {
        public boolean cancelled;

        private SearchRunnable() {
        }

        public void run() {
            if (this.cancelled) {
                return;
            }
            search(pendingSearch);
        }
    }

    /**
     * Dispatched with type "change". locationId is null when the panel closed without a pick, and
     * hasChanges reports whether recents or favorites were edited during this session.
     */
    public static class LocationSelectedEvent extends Event {
        public final boolean home;
        public final boolean hasChanges;
        public final String locationId;

        public LocationSelectedEvent(String id, boolean home, boolean hasChanges) {
            super("change");
            this.home = home;
            this.locationId = id;
            this.hasChanges = hasChanges;
        }
    }
}
