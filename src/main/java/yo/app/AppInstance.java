package yo.app;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.util.Collections;

import rs.lib.Platform;
import rs.lib.display.Stage;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.Renderer;
import rs.lib.thread.ThreadControl;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.yogl.ui.UiManager;
import yo.app.sound.SoundController;
import yo.app.stage.StageView;
import yo.host.HostController;
import yo.host.model.options.SoundSettings;
import yo.host.ui.landscape.repository.UserLandscapeStorage;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

/**
 * A stage app: the selected location with its moment model, its weather kept fresh, and the
 * landscape of that location, shown by a YoStage (the renderer) in a StageView, the screen; its
 * sounds play at the app's volume (applyVolume). The first landscape shown makes the content ready:
 * onViewReady(), then contentReadySignal and splashSignal. It lives on the thread that creates it
 * (thread), here the UI thread.
 */
public class AppInstance {
    private static final int MAX_TEXTURE_SIZE = 2048;

    public final ThreadController thread;
    public final String name;
    public StageView screen;
    public final Signal<Event> contentReadySignal = new Signal<>();
    public final Signal<Event> splashSignal = new Signal<>();
    /** The app asks its host to close it. */
    public final Signal<Event> finishSignal = new Signal<>();

    protected final Context context;
    private Location myLocation;
    private MomentModel myMomentModel;
    private YoStage myStage;
    private final SoundController mySoundController = new SoundController();
    private final FinishAction myFinishAction = new FinishAction();
    private int myMode;
    private boolean myIsReady;
    private boolean myIsDisposed;

    private final EventListener<DataEvent> onLocationChange = new EventListener<DataEvent>() {
        @Override
        public void onEvent(DataEvent event) {
            updateLandscape();
        }
    };

    public AppInstance(Context context, String name) {
        this.context = context;
        this.name = name;
        ThreadControl current = ThreadManager.getCurrent();
        // The creating thread's controller if it has one, else the platform's main thread
        // controller.
        thread = current instanceof ThreadController ? (ThreadController) current : Platform.getInstance().mainThreadController;
    }

    /**
     * Builds the location, its moment model, the stage and the screen, then shows the selected
     * location.
     */
    public void create() {
        myLocation = new Location(HostController.getInstance().getModel().getLocationManager(), name);
        myMomentModel = new MomentModel(myLocation, name);
        // Screen density, e.g. 2.0 on a 320 dpi screen.
        float dpiScale = context.getResources().getDisplayMetrics().density;
        myStage = new YoStage(myMomentModel, new Stage(new Renderer(MAX_TEXTURE_SIZE), new UiManager(dpiScale)));
        screen = new StageView(context, myStage);
        // The volume is read once here; a later change applies only when applyVolume() runs again.
        applyVolume();
        // Added before the id is set, so a change that setId() causes already reaches
        // updateLandscape().
        myLocation.onChange.add(onLocationChange);
        myLocation.setId(HostController.getInstance().getModel().getLocationManager().getSelectedId());
        myLocation.weather.current.setAutoUpdate(true);
        myLocation.weather.forecast.setAutoUpdate(true);
    }

    /** Shows the screen in the parent, under the parent's other views. */
    public void attachTo(ViewGroup parent) {
        parent.addView(screen, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onViewAttached(screen.getOptions());
    }

    public void dispose() {
        // Set first, so a ready announcement queued earlier finds it and does nothing.
        myIsDisposed = true;
        onViewDetached(screen.getOptions());
        // Removed before the location is disposed, so no later change of the location touches the
        // disposed stage.
        myLocation.onChange.remove(onLocationChange);
        // The screen drops its moment model listener before the model is disposed below.
        screen.dispose();
        myStage.dispose();
        myMomentModel.dispose();
        myLocation.dispose();
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public YoStage getStage() {
        return myStage;
    }

    public SoundController getSoundController() {
        return mySoundController;
    }

    /** What the host does when the app asks to finish (action). */
    public FinishAction getFinishAction() {
        return myFinishAction;
    }

    /** How the app is hosted (the daydream sets 2). */
    public void setMode(int mode) {
        myMode = mode;
    }

    /** The content has been shown. */
    public boolean isReady() {
        return myIsReady;
    }

    /** The animation stops. */
    public void pause() {
        myStage.getStageModel().ticker.stop();
    }

    public void resume() {
        myStage.getStageModel().ticker.start();
    }

    /** The daydream starts: the animation runs. */
    public void onDreamStart() {
        resume();
    }

    public void onDreamStop() {
        pause();
    }

    public void onConfigChanged() {
        onLayoutChanged(context.getResources().getConfiguration().orientation);
    }

    /** The sounds play at the app's volume. */
    protected void applyVolume() {
        mySoundController.setVolume(SoundSettings.getVolume());
    }

    public void onViewAttached(ViewOptions viewOptions) {
    }

    public void onViewDetached(ViewOptions viewOptions) {
    }

    protected void onViewReady() {
    }

    public void onLayoutChanged(int orientation) {
    }

    /**
     * Shows the landscape of the location: its own one, else (geo-location home) the one kept for
     * wherever the device is, else the first photo landscape near it, else the app's default (the
     * village); none while the location's info is not there. It is named as the organizer titles it.
     */
    private void updateLandscape() {
        LocationInfo info = myLocation.getInfo();
        // Without info, every fallback below is skipped and the landscape is cleared.
        String id = info == null ? null : info.resolveLandscapeId();
        LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
        // The geo-location landscape is used only for home, and only while geo-location is on.
        if (id == null && Location.ID_HOME.equals(locationManager.getSelectedId()) && locationManager.isGeoLocationEnabled()) {
            id = locationManager.getGeoLocationInfo().getLandscape();
        }
        String name = null;
        ServerLocationInfo.LandscapeItem[] nearItems = info == null ? null : info.getServerInfo().getLandscapeItems();
        if (id == null && nearItems != null && nearItems.length != 0) {
            // Only the first near item counts. Its own name is used, so findName() is skipped.
            ServerLocationInfo.LandscapeItem near = nearItems[0];
            id = LandscapeServer.resolvePhotoLandscapeUrl(near.shortId);
            name = near.name;
        }
        if (id == null && info != null) id = "com.yowindow.village";
        if (id != null && name == null) name = findName(id);
        // Below, no id and no landscape, or the same id under the same name, leave the stage as it
        // is.
        Landscape current = myStage.getLandscape();
        // the same landscape renamed (in the editor) is shown again
        if (id == null ? current == null : current != null && id.equals(current.info.getId()) && name.equals(current.info.getManifest().getName())) return;
        if (id == null) {
            myStage.setLandscape(null);
            return;
        }
        // Every landscape is built with a single "day" view.
        LandscapeManifest manifest = new LandscapeManifest(name, Collections.singletonList(new LandscapeViewManifest("day", 1)));
        myStage.setLandscape(new PhotoLandscape(new LandscapeInfo(id, manifest)));
        // Only the first landscape set makes the content ready; clearing it never does.
        if (!myIsReady) onContentReady();
    }

    /**
     * A landscape file of the user's is named by its manifest (else its file), a showcase landscape
     * by the showcase, another one by the last part of its id.
     */
    private static String findName(String id) {
        // A local id is a URI; the title is read from the file at its path.
        if (LandscapeInfo.isLocal(id)) return UserLandscapeStorage.readTitle(new File(Uri.parse(id).getPath()));
        // Only remote ids are looked up; for others showcase is null and the loop is skipped.
        ShowcaseWithGroups showcase = LandscapeInfo.isRemote(id) ? YoRepository.geti().getShowcaseRepository().retrieveShowcase() : null;
        for (int i = 0; showcase != null && i < showcase.groups.size(); i++) {
            for (ServerLandscapeInfo landscape : showcase.groups.get(i).serverInfo.landscapes) {
                // Each showcase entry's numeric id is resolved to the same URL form the id has.
                if (id.equals(LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(landscape.id)))) return landscape.name;
            }
        }
        // Text after the last '.' or '/': "com.yowindow.village" gives "Village". With neither,
        // the whole id is used; an id ending in one of them is returned as it is.
        String name = id.substring(Math.max(id.lastIndexOf('.'), id.lastIndexOf('/')) + 1);
        return name.isEmpty() ? id : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Announced after the current work, so that listeners added right after create() hear it. */
    private void onContentReady() {
        // Set at once, so a second landscape before the queued run does not queue another
        // announcement.
        myIsReady = true;
        thread.queueEvent(new Runnable() {
            @Override
            public void run() {
                // If the app was disposed before the run, nothing is announced.
                if (myIsDisposed) return;
                onViewReady();
                contentReadySignal.dispatch(new Event("contentReady"));
                splashSignal.dispatch(new Event("splash"));
            }
        });
    }

    public static class FinishAction {
        public Runnable action;
    }
}
