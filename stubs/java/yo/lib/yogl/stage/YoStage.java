// Stand-in for the renderer's landscape stage: the GL stage (libStage) showing one landscape over
// the stage model of a moment model. Nothing is drawn; the tree, the model and the landscape are
// kept.
package yo.lib.yogl.stage;

import rs.lib.display.Stage;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.model.YoStageModel;

public class YoStage {
	public final Stage libStage;

	private final YoStageModel myStageModel;
	private Landscape myLandscape;

	public YoStage(MomentModel momentModel, Stage libStage) {
		this.libStage = libStage;
		myStageModel = new YoStageModel(momentModel);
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

	public void dispose() {
		setLandscape(null);
		myStageModel.dispose();
	}
}
