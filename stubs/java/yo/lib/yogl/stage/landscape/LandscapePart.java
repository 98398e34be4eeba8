// Stand-in for the renderer's landscape part (a piece of a landscape's scene). Once its landscape
// is on a stage the part is attached: doInit() runs and stage model changes reach
// doStageModelChange(); dispose() detaches it and runs doDispose().
package yo.lib.yogl.stage.landscape;

import rs.lib.event.DeltaEvent;
import rs.lib.event.EventListener;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class LandscapePart {
	protected Landscape myLandscape;
	protected boolean myIsAttached;

	private final EventListener<DeltaEvent> onStageModelChange = new EventListener<DeltaEvent>() {
		@Override
		public void onEvent(DeltaEvent event) {
			doStageModelChange((YoStageModelDelta) event.delta);
		}
	};

	void attach() {
		myIsAttached = true;
		getStageModel().onChange.add(onStageModelChange);
		doInit();
	}

	public void dispose() {
		if (!myIsAttached) return;
		myIsAttached = false;
		getStageModel().onChange.remove(onStageModelChange);
		doDispose();
	}

	protected void doInit() {
	}

	protected void doDispose() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public YoStageModel getStageModel() {
		return myLandscape.stage.getStageModel();
	}
}
