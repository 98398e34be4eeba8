package yo.app;

import android.content.Context;

import java.util.Collections;

import rs.lib.event.DataEvent;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import rs.lib.thread.ThreadController;
import yo.activity.ActivityController;
import yo.activity.MainFragment;
import yo.app.view.Tutorials;
import yo.host.HostController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

/**
 * The main screen's app: its stage app (the main controller) showing the selected location, its
 * weather kept fresh, and the landscape of that location; the HUD's tutorials with the load of
 * their atlas; the choice of location. Main thread.
 */
public class App {
    public final ThreadController thread;
    /** The load of the tutorials' atlas, started with the app. */
    public Task2 tutorialAtlasTask;

    private final MainFragment myFragment;
    private final ActivityController myMainController;
    private final Tutorials myTutorials = new Tutorials();
    private LocationManager myLocationManager;

    private final EventListener<DataEvent> onLocationChange = new EventListener<DataEvent>() {
        @Override
        public void onEvent(DataEvent event) {
            updateLandscape();
        }
    };

    public App(MainFragment fragment) {
        myFragment = fragment;
        myMainController = new ActivityController(fragment.getActivity());
        thread = myMainController.thread;
    }

    public void start() {
        myMainController.create();
        myLocationManager = HostController.getInstance().getModel().getLocationManager();
        Location location = myMainController.getLocation();
        location.onChange.add(onLocationChange);
        location.setId(myLocationManager.getSelectedId());
        location.weather.current.setAutoUpdate(true);
        location.weather.forecast.setAutoUpdate(true);
        tutorialAtlasTask = myTutorials.createAtlasTask();
        tutorialAtlasTask.start();
    }

    public void dispose() {
        myMainController.getLocation().onChange.remove(onLocationChange);
        myMainController.dispose();
    }

    /** Selects the location (forHome: as home) and shows it. */
    public void selectLocation(String id, boolean forHome) {
        myLocationManager.selectLocation(id, forHome);
        Location location = myMainController.getLocation();
        location.setId(myLocationManager.getSelectedId());
        location.weather.reload(false);
    }

    public Context getActivityContext() {
        return myFragment.getActivity();
    }

    public ActivityController getMainController() {
        return myMainController;
    }

    public Tutorials getTutorials() {
        return myTutorials;
    }

    /**
     * Shows the landscape of the location: its own one, else (geo-location home) the one kept for
     * wherever the device is, else the first photo landscape near it; none while the location is
     * not known. A landscape whose manifest is not at hand is named by the last part of its id.
     */
    private void updateLandscape() {
        LocationInfo info = myMainController.getLocation().getInfo();
        String id = info == null ? null : info.resolveLandscapeId();
        if (id == null && Location.ID_HOME.equals(myLocationManager.getSelectedId()) && myLocationManager.isGeoLocationEnabled()) {
            id = myLocationManager.getGeoLocationInfo().getLandscape();
        }
        String name = null;
        ServerLocationInfo.LandscapeItem[] nearItems = info == null ? null : info.getServerInfo().getLandscapeItems();
        if (id == null && nearItems != null && nearItems.length != 0) {
            ServerLocationInfo.LandscapeItem near = nearItems[0];
            id = LandscapeServer.resolvePhotoLandscapeUrl(near.shortId);
            name = near.name;
        }
        YoStage stage = myMainController.getStage();
        Landscape current = stage.getLandscape();
        if (id == null ? current == null : current != null && id.equals(current.info.getId())) return;
        if (id == null) {
            stage.setLandscape(null);
            return;
        }
        if (name == null) {
            name = id.substring(Math.max(id.lastIndexOf('.'), id.lastIndexOf('/')) + 1);
            name = name.isEmpty() ? id : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        LandscapeManifest manifest = new LandscapeManifest(name, Collections.singletonList(new LandscapeViewManifest("day", 1)));
        stage.setLandscape(new PhotoLandscape(new LandscapeInfo(id, manifest)));
    }
}
