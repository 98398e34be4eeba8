package yo.app;

import android.content.Context;

import rs.lib.task.Task;
import rs.lib.thread.ThreadController;
import yo.activity.ActivityController;
import yo.activity.MainFragment;
import yo.app.view.Tutorials;
import yo.host.HostController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The main screen's app: its stage app (the main controller), which shows the selected location;
 * the HUD's tutorials with the load of their atlas; the choice of location. Main thread.
 */
public class App {
    public final ThreadController thread;
    /** The load of the tutorials' atlas, started with the app. */
    public Task tutorialAtlasTask;

    private final MainFragment myFragment;
    private final ActivityController myMainController;
    private final Tutorials myTutorials = new Tutorials();
    private LocationManager myLocationManager;

    public App(MainFragment fragment) {
        myFragment = fragment;
        myMainController = new ActivityController(fragment.getActivity());
        // Taken from the main controller at construction, so thread is set before start().
        thread = myMainController.thread;
    }

    public void start() {
        myMainController.create();
        // Set only here, so selectLocation() needs start() to have run.
        myLocationManager = HostController.getInstance().getModel().getLocationManager();
        tutorialAtlasTask = myTutorials.createAtlasTask();
        // The atlas load starts with the app; tutorialAtlasTask is null before start().
        tutorialAtlasTask.start();
    }

    public void dispose() {
        myMainController.dispose();
    }

    /** Selects the location (forHome: as home) and shows it. */
    public void selectLocation(String id, boolean forHome) {
        myLocationManager.selectLocation(id, forHome);
        Location location = myMainController.getLocation();
        // The location takes the id the manager ended up selecting, read back rather than the id
        // passed.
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
}
