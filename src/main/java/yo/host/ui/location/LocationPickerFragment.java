/*
 * Runs the location search as a picker: on resume it opens a LocationSearchController panel in the
 * activity's placeholder, forwards permission and activity results to it, and returns the chosen
 * location to the calling activity. A pick sets RESULT_OK with a locationId extra (the home id for
 * home), adds other picks to the recent locations and finishes the activity without animation. Any
 * search text from the launching intent is put into the panel when it opens.
 */
package yo.host.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.host.ui.location.organizer.event.PermissionRequestEvent;
import yo.host.ui.options.LocationWeatherSettingsActivity;
import yo.host.ui.weather.LocationWeatherSettings;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class LocationPickerFragment extends BaseFragment {

    private LocationSearchController organizer;
    private LocationSearchView searchView;
    private ViewGroup container;

    public LocationPickerFragment() {
        setTag("LocationPickerFragment");
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.organizer = new LocationSearchController(this);
        // A search for a text or for home (MainActivity.openLocationSearch) only picks: the rows
        // show no controls then.
        Intent intent = getActivityIntent();
        this.organizer.setHideCurrent(intent.getBooleanExtra("extra_for_home", false)
                || !TextUtils.isEmpty(intent.getStringExtra("extra_search_text")));
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(yo.app.R.layout.location_picker_fragment, container, false);
        searchView = root.findViewById(yo.app.R.id.search_view_root);
        searchView.initialize();

        // The activity's placeholder that the search panel is opened in
        this.container = getActivity().findViewById(yo.app.R.id.fragment_placeholder);

        // The controller asks for runtime permissions through the fragment, so the answers arrive
        // in onRequestPermissionsResult.
        organizer.onPermissionRequest.add(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(Object e) {
                PermissionRequestEvent event = (PermissionRequestEvent) e;
                requestPermissions(new String[]{event.permission}, event.requestCode);
            }
        });
        // Request 9: the location's weather settings (the Info button)
        organizer.onOpenActivity.add(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(Object e) {
                OpenActivityEvent event = (OpenActivityEvent) e;
                // The id is also stored statically in LocationWeatherSettings before the settings
                // activity starts; its result returns through onActivityResult with the event's
                // request code.
                LocationWeatherSettings.locationId = event.extras.getString("extra_location_id");
                Intent intent = new Intent(getActivity(), LocationWeatherSettingsActivity.class).putExtras(event.extras);
                startActivityForResult(intent, event.requestCode);
            }
        });

        organizer.onSelected.add(new rs.lib.event.EventListener () {

            @Override public void onEvent(Object e) { handleSelected((rs.lib.event.Event)e); }

            private void handleSelected(rs.lib.event.Event e) {
                LocationSearchController.LocationSelectedEvent event = (LocationSearchController.LocationSelectedEvent)e;

                saveRecent(event.locationId, event.home);

                Intent resultIntent = new Intent();
                // A home pick returns Location.ID_HOME instead of the item's own id.
                resultIntent.putExtra("locationId", event.home ? Location.ID_HOME : event.locationId);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                // An empty id replaces the OK result with RESULT_CANCELED, and the activity
                // finishes either way.
                if (TextUtils.isEmpty(event.locationId)) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                }
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
            }
        });
        return root;
    }

    private void saveRecent(String id, boolean home) {
        // Empty ids, home and ids that are already recent are skipped, so apply runs only when the
        // recents list changed.
        if (TextUtils.isEmpty(id)) return;
        if (home) return;

        LocationManager lm = yo.host.HostController.getInstance().getModel().getLocationManager();
        if (lm.hasRecent(id)) return;

        lm.putToRecentsAndPurgeOld(id);
        lm.apply();
    }

    @Override
    public void onDestroyView() {
        // Only the selection listeners are removed here; the other listeners stay attached to the
        // controller.
        organizer.onSelected.removeAll();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Open the search panel unless it is already visible
        if (!organizer.isVisible()) {
            organizer.open(searchView, container);
            // The intent's search text fills the field each time the panel opens.
            String text = getActivityIntent().getStringExtra("extra_search_text");
            if (!TextUtils.isEmpty(text)) organizer.setSearchText(text);
        }
    }

    /** Back closes the search panel as its own back does. */
    @Override
    public boolean isBackHandled() {
        return organizer.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when the first result is granted; an empty array, as for an
        // interrupted request, counts as denied.
        organizer.onPermissionResult(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system's app settings (16) answer no result: the location access may have changed.
        if (requestCode == 16) {
            organizer.onAppSettingsResult(requestCode, data);
            return;
        }
        // Canceled or failed results are ignored for every other request code.
        switch (resultCode) {
            case Activity.RESULT_OK: break;
            default: return;
        }

        if (requestCode == 13) {
            // Voice input
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches == null || matches.isEmpty()) return;
            String voiceText = matches.get(0);
            organizer.setSearchText(voiceText);

        } else if (requestCode == 14 || requestCode == 15) {
            // Codes 14 and 15 reach the controller with the result code, which is always RESULT_OK
            // here.
            organizer.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 9) {
            // Only an OK result from the weather settings reaches the controller.
            organizer.onLocationPropertiesFinish(requestCode, data);
        }
    }

    @Override
    public void releaseResources() {
        organizer.dispose();
    }
}
