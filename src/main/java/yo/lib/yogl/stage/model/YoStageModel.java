package yo.lib.yogl.stage.model;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.util.Ticker;
import yo.lib.model.location.moment.AstroModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The model a stage draws: a moment model (location, moment, weather, sun and moon), the light
 * computed from it, thunder, and the animation ticker. Changes collect in a delta (requestDelta())
 * and go out through onChange (a DeltaEvent carrying the YoStageModelDelta) on apply(); a change
 * of the moment model recomputes the light and applies at once.
 */
public class YoStageModel {
	public final MomentModel momentModel;
	public final Moment moment;
	public final ThunderModel thunder = new ThunderModel();
	public final Ticker ticker = new Ticker(16);
	public final LightModel light;
	public final EventDispatcher<DeltaEvent> onChange = new EventDispatcher<>();

	private YoStageModelDelta myDelta;
	private final EventListener<Event> onMomentModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			light.invalidateOvercastSheetLight();
			light.onMomentModelChange();
			requestDelta().all = true;
			apply();
		}
	};

	public YoStageModel(MomentModel momentModel) {
		this.momentModel = momentModel;
		moment = momentModel.moment;
		light = new LightModel(this);
		momentModel.onChange.add(onMomentModelChange);
		light.onMomentModelChange();
		myDelta = null;
	}

	public void dispose() {
		momentModel.onChange.remove(onMomentModelChange);
		ticker.dispose();
		light.dispose();
	}

	public AstroModel getAstro() {
		return momentModel.astro;
	}

	public MomentWeather getWeather() {
		return momentModel.weather;
	}

	/**
	 * The wind across the view (m/s, positive to the right, the view looking north): the speed
	 * times the sine of the direction the wind blows to; the whole speed when the direction is
	 * not known, NaN when the speed is not.
	 */
	public float getWindSpeed2d() {
		float speed = getWeather().wind.speed.getValue();
		float direction = getWeather().wind.direction.getValue();
		if (Float.isNaN(direction)) return speed;
		return (float) (-speed * Math.sin(Math.toRadians(direction)));
	}

	public YoStageModelDelta requestDelta() {
		if (myDelta == null) myDelta = new YoStageModelDelta();
		return myDelta;
	}

	public void apply() {
		YoStageModelDelta delta = myDelta;
		if (delta == null) return;
		myDelta = null;
		onChange.dispatch(new DeltaEvent("change", delta));
	}
}
