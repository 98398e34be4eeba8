package yo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.unit.UnitSystemManager;
import yo.activity.guide.BaseGuide;
import yo.activity.guide.GuideHost;
import yo.activity.guide.LandscapeCollectionGuide;
import yo.activity.guide.NewLandscapesGuide;
import yo.activity.guide.SaleGuide;
import yo.activity.guide.TimeSwipeGuide;
import yo.app.App;
import yo.app.R;
import yo.host.HostController;
import yo.host.model.options.EventSchedule;
import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.AppPrefs;
import yo.host.ui.landscape.state.data.flags.LandscapeResult;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.stage.landscape.Landscape;

/**
 * The main screen: the selected location's name and weather (temperature in the chosen unit
 * system, sky and wind) over its landscape, drawn by the stage app (App); and the ways into the
 * location search (requests 14 and 15), the landscape organizer (request 16) and the settings, which are
 * started by their component names. It is also the guide controller: each start of the screen
 * runs the first due guide (startGuide()).
 */
public class MainFragment extends BaseFragment implements LocationSelectionListener {
    /**
     * Started by class name, so renaming these activities breaks only at run time.
     */
    public static final String LANDSCAPE_ORGANIZER = "yo.host.ui.landscape.LandscapeOrganizerActivity";
    public static final String SETTINGS = "yo.host.ui.options.SettingsActivity";

    /** The sky's words, by weather icon number (WeatherIconPicker) from 1. */
    private static final String[] SKY = {"Clear", "Clear", "Fair", "Fair", "Partly cloudy", "Partly cloudy",
            "Mostly cloudy", "Mostly cloudy", "Overcast", "Light rain", "Rain", "Intense rain", "Light snow", "Snow",
            "Intense snow", "Hail", "Thunderstorm"};

    private App myApp;
    private TextView myLocationView;
    private TextView myTemperatureView;
    private TextView mySkyView;
    private TextView myWindView;
    private TextView myLandscapeView;
    private BaseGuide myGuide;
    private final GuideHost myGuideHost = new GuideHost() {
        @Override
        public MainFragment getFragment() {
            return MainFragment.this;
        }
    };

    /**
     * One listener serves both the location and option changes, and each redraws every text.
     */
    private final EventListener<Event> onChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        myLocationView = view.findViewById(R.id.location_name);
        myTemperatureView = view.findViewById(R.id.temperature);
        mySkyView = view.findViewById(R.id.sky);
        myWindView = view.findViewById(R.id.wind);
        myLandscapeView = view.findViewById(R.id.landscape_name);

        // The stage app lives as long as this view; releaseResources disposes it.
        myApp = new App(this);
        myApp.start();
        myApp.getMainController().attachTo(view.findViewById(R.id.stage_container));
        // after the app's own listener, which shows the location's landscape
        myApp.getMainController().getLocation().onChange.add(onChange);
        // Removed again in releaseResources, before the app is disposed.
        OptionsManager.geti().onChange.add(onChange);

        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text opens the search without a query; request 14 is a plain choice.
                MainActivity.openLocationSearch(MainFragment.this, "", false, 14);
            }
        });
        view.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 15 makes the chosen location the home.
                MainActivity.openLocationSearch(MainFragment.this, "", true, 15);
            }
        });
        view.findViewById(R.id.landscapes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrganizer(new Bundle());
            }
        });
        view.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started on the activity, so MainActivity.onActivityResult gets the result, not
                // this fragment.
                requireActivity().startActivityForResult(new Intent().setClassName(requireContext(), SETTINGS),
                        MainActivity.SETTINGS_REQUEST);
            }
        });
        // a widget or the rain warning opens the screen on their location
        String locationId = requireActivity().getIntent().getStringExtra("locationId");
        // Done before the first update and before the guide starts.
        if (locationId != null) onLocationSelected(locationId, false);
        update();
        // After update, so a guide opens over texts that are already filled.
        startGuide();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide pauses and resumes with the screen.
        if (myGuide != null) myGuide.resume();
    }

    @Override
    public void onPause() {
        if (myGuide != null) myGuide.pause();
        super.onPause();
    }

    @Override
    public void releaseResources() {
        // Listeners come off before the app is disposed, so no update can reach a disposed app.
        if (myGuide != null) myGuide.dispose();
        OptionsManager.geti().onChange.remove(onChange);
        myApp.getMainController().getLocation().onChange.remove(onChange);
        myApp.dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results and results without data are ignored.
        if ((requestCode == 14 || requestCode == 15) && resultCode == Activity.RESULT_OK && data != null) {
            onLocationSelected(data.getStringExtra("locationId"), requestCode == 15);
        }
        if (requestCode == 16 && resultCode == Activity.RESULT_OK && data != null) {
            onLandscapeSelected(data);
        }
    }

    /**
     * The organizer's pick (null: the default one) becomes the landscape of the selected location's
     * city, saved with its info. "Everywhere I go" (geo-location home) keeps it for wherever the
     * device is instead: the city then has none of its own.
     */
    private void onLandscapeSelected(Intent data) {
        LocationManager manager = HostController.getInstance().getModel().getLocationManager();
        // The landscape is stored on the city resolved from the selected id, not on the id itself.
        LocationInfo info = LocationInfoCollection.geti().get(manager.resolveCityId(manager.getSelectedId()));
        String id = data.getStringExtra(LandscapeResult.EXTRA_LANDSCAPE_ID);
        boolean everywhere = data.getBooleanExtra(LandscapeResult.EXTRA_EVERYWHERE, false);
        if (everywhere) manager.getGeoLocationInfo().setLandscape(id);
        // Null clears the city's own landscape, so the geo-location's one shows.
        info.setLandscape(everywhere ? null : id);
        // shown again also when only the landscape kept for the geo-location changed
        info.requestDelta().landscape = true;
        // Publishes the change together with the delta marked above.
        info.apply();
    }

    @Override
    public void onLocationSelected(String id, boolean forHome) {
        myApp.selectLocation(id, forHome);
    }

    public App getApp() {
        return myApp;
    }

    /** The context the guides' dialogs are built in: the activity, with the app's theme. */
    public Context getThemedContext() {
        return requireActivity();
    }

    public boolean isActivityDestroyed() {
        // A detached fragment has no activity, and that also counts as destroyed.
        return getActivity() == null || getActivity().isDestroyed();
    }

    /** A dialog covers the screen: the stage takes no touches meanwhile. */
    public void onDialogOpen() {
        // Pair with onDialogClose, or the stage stays closed to touches.
        myApp.getMainController().screen.getOptions().setEnabled(false);
    }

    public void onDialogClose() {
        myApp.getMainController().screen.getOptions().setEnabled(true);
    }

    /**
     * Opens the landscape organizer for the selected location, with the landscape shown marked, for
     * a result (request 16); args are its extras.
     */
    public void openOrganizer(Bundle args) {
        Intent intent = new Intent().setClassName(requireContext(), LANDSCAPE_ORGANIZER);
        intent.putExtras(args);
        intent.putExtra("locationId", HostController.getInstance().getModel().getLocationManager().getSelectedId());
        Landscape landscape = myApp.getMainController().getStage().getLandscape();
        // Left out while no landscape is loaded.
        if (landscape != null) intent.putExtra("selectedLandscapeId", landscape.info.getId());
        // Started on the fragment, unlike the settings, so the result comes back to
        // onActivityResult here.
        startActivityForResult(intent, 16);
    }

    /**
     * Runs the first due guide: the time-swipe tutorial until it is done; the new landscapes the
     * background check left pending; the sale when its schedule is due and nothing is paid; the
     * landscape collection message once. Each records that it ran: the tutorial and the sale
     * themselves, the other two here.
     */
    private void startGuide() {
        // -1 means no sale is scheduled.
        long saleTime = EventSchedule.getNextTime(EventSchedule.SALE);
        // Branch order is priority: at most one guide runs per start.
        if (!GeneralOptions.isTimeSwipeTutorialDone()) {
            myGuide = new TimeSwipeGuide(myGuideHost);
        } else if (AppPrefs.getBoolean("new_landscapes_notification_pending", false)) {
            // Cleared before the guide shows, so it shows once even if it is left unfinished.
            AppPrefs.setBoolean("new_landscapes_notification_pending", false);
            NewLandscapesGuide guide = new NewLandscapesGuide(myGuideHost);
            guide.showDialog = true;
            myGuide = guide;
        } else if (saleTime != -1 && saleTime <= GeneralOptions.getCurrentTime()
                && HostController.getInstance().getModel().getHostState().canBuyFullVersion()) {
            myGuide = new SaleGuide(myGuideHost);
        } else if (GeneralOptions.getInt("landscape_collection_guide_shown", 0) == 0) {
            // Recorded before showing, so the message appears only once.
            GeneralOptions.setInt("landscape_collection_guide_shown", 1);
            myGuide = new LandscapeCollectionGuide(myGuideHost);
        }
        // With nothing due, myGuide stays null and the pause, resume and dispose calls skip it.
        if (myGuide == null) return;
        myGuide.instant = true;
        myGuide.start();
    }

    private void update() {
        MomentModel momentModel = myApp.getMainController().getMomentModel();
        LocationInfo info = momentModel.location.getInfo();
        // No info yet shows an empty name.
        myLocationView.setText(info == null ? "" : info.getName());
        MomentWeather weather = momentModel.weather;
        UnitSystemManager units = UnitSystemManager.getInstance();
        // A missing value shows empty text, not zero.
        myTemperatureView.setText(weather.temperature.have() ? units.format("temperature", weather.temperature.getValue(), true) : "");
        int icon = HostController.getInstance().getModel().getIconPicker().pickForDayTime(weather, momentModel.isNight());
        // Icons count from 1, so icon 1 reads SKY[0]; -1 means none, and any number outside 1 to
        // 17 throws.
        mySkyView.setText(icon == -1 ? "" : Localizer.localize(SKY[icon - 1]));
        myWindView.setText(weather.wind.speed.have()
                ? Localizer.localize("Wind") + " " + units.format("wind_speed", weather.wind.speed.getValue(), true) : "");
        Landscape landscape = myApp.getMainController().getStage().getLandscape();
        // Empty until a landscape is loaded.
        myLandscapeView.setText(landscape == null ? "" : landscape.info.getManifest().getName());
    }
}
