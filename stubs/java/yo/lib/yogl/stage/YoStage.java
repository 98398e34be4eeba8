// Stand-in for the renderer's landscape stage: the GL stage (libStage) showing one landscape over
// the stage model of a moment model. Nothing is drawn; the tree, the model, the landscape and the
// bounds are kept, and the model's ticker runs as the frames would drive it. The stage is itself a
// display object, which a view may place in its own container.
package yo.lib.yogl.stage;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.TextureManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;
import yo.lib.yogl.stage.model.YoStageModel;

public class YoStage extends DisplayObject {
	public final Stage libStage;
	/** Dispatched when setBounds() changes the size. */
	public final EventDispatcher<Event> onResize = new EventDispatcher<>();

	private final YoStageModel myStageModel;
	private Landscape myLandscape;

	public YoStage(MomentModel momentModel, Stage libStage) {
		this.libStage = libStage;
		myStageModel = new YoStageModel(momentModel);
		myStageModel.ticker.start();
	}

	/** The stage showing the landscape (null: none yet). */
	public YoStage(MomentModel momentModel, Stage libStage, Landscape landscape) {
		this(momentModel, libStage);
		if (landscape != null) setLandscape(landscape);
	}

	/** Readies the stage for drawing: nothing to ready here. */
	public void init() {
	}

	public TextureManager getTextureController() {
		return libStage.renderer.getTextureManager();
	}

	public YoStageModel getStageModel() {
		return myStageModel;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	/** Shows the landscape instead of the current one, which is disposed. */
	public void setLandscape(Landscape landscape) {
		if (myLandscape != null) myLandscape.dispose();
		myLandscape = landscape;
		if (landscape == null) return;
		libStage.addChild(landscape.getRootPart().getContentContainer());
		landscape.attach(this);
	}

	/** Shows the plain landscape drawn behind a photo: sky down to the horizon of its one view. */
	public void setStubLandscape() {
		ArrayList<LandscapeViewManifest> views = new ArrayList<>();
		views.add(new LandscapeViewManifest("stub", 0));
		setLandscape(new Landscape(new LandscapeInfo("stub", new LandscapeManifest("stub", views))));
	}

	public void setBounds(float x, float y, float width, float height) {
		setX(x);
		setY(y);
		if (width == getWidth() && height == getHeight()) return;
		setWidth(width);
		setHeight(height);
		onResize.dispatch(new Event("resize"));
	}

	@Override
	public void dispose() {
		setLandscape(null);
		myStageModel.dispose();
		super.dispose();
	}
}
