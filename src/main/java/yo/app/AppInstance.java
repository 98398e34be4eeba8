package yo.app;

import android.content.Context;
import android.view.ViewGroup;

import rs.lib.Platform;
import rs.lib.display.Stage;
import rs.lib.n.Renderer;
import rs.lib.thread.ThreadControl;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.yogl.ui.UiManager;
import yo.app.stage.StageView;
import yo.host.HostController;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.YoStage;

/**
 * A stage app: a location with its moment model, shown by a YoStage (the renderer) in a
 * StageView, the screen. It lives on the thread that creates it (thread), here the UI thread.
 */
public class AppInstance {
    private static final int MAX_TEXTURE_SIZE = 2048;

    public final ThreadController thread;
    public final String name;
    public StageView screen;

    protected final Context context;
    private Location myLocation;
    private MomentModel myMomentModel;
    private YoStage myStage;

    public AppInstance(Context context, String name) {
        this.context = context;
        this.name = name;
        ThreadControl current = ThreadManager.getCurrent();
        thread = current instanceof ThreadController ? (ThreadController) current : Platform.getInstance().mainThreadController;
    }

    /** Builds the location (no id yet), its moment model, the stage and the screen. */
    public void create() {
        myLocation = new Location(HostController.getInstance().getModel().getLocationManager(), name);
        myMomentModel = new MomentModel(myLocation, name);
        float dpiScale = context.getResources().getDisplayMetrics().density;
        myStage = new YoStage(myMomentModel, new Stage(new Renderer(MAX_TEXTURE_SIZE), new UiManager(dpiScale)));
        screen = new StageView(context, myStage);
    }

    /** Shows the screen in the parent, under the parent's other views. */
    public void attachTo(ViewGroup parent) {
        parent.addView(screen, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dispose() {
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
}
