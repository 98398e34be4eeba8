/*
 * Turns the stage model's wind into a fluctuating speed by driving a DynamicWindSpeedGenerator at
 * 5 ticks per second. Whenever the stage model reports a full or weather change, update recomputes
 * the generator's base value, spread and acceleration. Each generator change is re-dispatched
 * through onChange, so listeners read getSpeed after it fires. Playback is passed straight through
 * to the generator.
 */
package yo.lib.yogl.stage.util;

import rs.lib.Debug;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class DynamicWindModel {
	private DynamicWindSpeedGenerator myGenerator;
	private YoStageModel myStageModel;
	private EventListener onStageModelChange = new EventListener<Event> () {

		@Override
		public void onEvent (Event event) {
			DeltaEvent e = (DeltaEvent)event;
			// Events that arrive after the model was detached are ignored.
			if(myStageModel == null ) return;
			YoStageModelDelta delta = (YoStageModelDelta)e.delta;
			if (delta.all || delta.weather) update();
		}
	};
	
	private EventListener onWindGeneratorChange = new EventListener<Event> () {
		@SuppressWarnings("unchecked")
		@Override
		public void onEvent(Event event) {
			onChange.dispatch(null);
		}
	};
	
	public EventDispatcher onChange = new EventDispatcher();
	
	public DynamicWindModel () {
		myGenerator = new DynamicWindSpeedGenerator();
		myGenerator.setFps(5f);
		myGenerator.onChange.add(onWindGeneratorChange);
	}
	
	public void dispose () {
		if (myGenerator == null) {
			Debug.error("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
			return;
		}
		myGenerator.onChange.remove(onWindGeneratorChange);
		myGenerator.dispose();
		myGenerator = null;
		if (myStageModel == null) return;
		myStageModel.onChange.remove(onStageModelChange);
		myStageModel = null;
	}
	
	public void setStageModel (YoStageModel stageModel) {
		// A model can only be replaced by first setting null; passing a second model while one is
		// attached is rejected with an error.
		if (myStageModel != null && stageModel != null) {
			Debug.error("DynamicWindModel, stageModel is already set");
			return;
		}
		
		if (myStageModel == stageModel) return;
		
		if (myStageModel != null) myStageModel.onChange.remove(onStageModelChange);
		myStageModel = stageModel;
		if (myStageModel != null) myStageModel.onChange.add(onStageModelChange);

		// Detaching leaves the generator's last settings in place; only attaching triggers a
		// recompute.
		if (myStageModel == null) return;
		update();
	}
	
	private void update () {
		if(myStageModel == null) return;
		float baseSpeed = myStageModel.getWindSpeed2d();
		// Missing readings count as zero, so NaN never reaches the generator.
		if (Float.isNaN(baseSpeed)) baseSpeed = 0f;
		float gustLevel = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
		if (Float.isNaN(gustLevel)) gustLevel = 0f;
		float defaultRadius = Math.abs(0.2f*baseSpeed);
		float absGust = Math.abs(gustLevel);
		float absBase = Math.abs(baseSpeed);
		// If gusts exceed the base, the spread is the difference, e.g. base 5 and gust 8 give
		// radius 3 (range 2..8). Otherwise it is 20% of the base, e.g. base 5 and gust 4 give
		// radius 1.
		float radius = (absGust > absBase) ? absGust - absBase : defaultRadius;
		
		// The absolute base speed is passed as the acceleration of the interpolation, so stronger
		// winds change faster.
		float accelerateDist = Math.abs(baseSpeed);
		float initSpeed = 0f;
		myGenerator.setRadius(radius);
		myGenerator.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(initSpeed, accelerateDist));
		myGenerator.setBaseValue(baseSpeed);
	}
	
	public float getSpeed(){
		return myGenerator.getValue();
	}
	
	public void setPlay(boolean play){
		myGenerator.setPlay(play);
	}
	
	public boolean getPlay () {
		return myGenerator.isPlay();
	}

}
