/*
 * Generates a wandering value around a base by picking random targets in [base - loRadius, base +
 * hiRadius]. It moves toward each target with accelerated motion measured in wall-clock seconds.
 * An AppTimer drives the ticks while playing. Each tick computes the distance travelled since the
 * current leg began and dispatches onChange. When the target is overshot it snaps there and starts
 * the next leg. Any change of base, radius or fps sets myLastValue to NaN, which makes the next
 * tick restart from the base value.
 */
package yo.lib.yogl.stage.util;

import java.util.Date;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.AppTimer;

/**
 * Produces random values around a base value. The new and current values are connected by accelerated movement.
 */
public class DynamicWindSpeedGenerator {
	private float myNextValue;
	/**
	 * Each tick either starts a leg or advances the current one; myLastValue is NaN exactly when
	 * no leg is active.
	 */
	private EventListener interpolationTick = new EventListener<Event> () {

		@SuppressWarnings("unchecked")
		@Override
		public void onEvent (Event event) {
			if (myIsDebug) {
				debugInterpolationTick();
				return;
			}
			
			if(Float.isNaN(myLastValue)){ // we have not generated the first random point yet
				startInterpolation(myBaseValue);				
			} else {
				if (myLastTime == null) throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
				
				// Time is elapsed wall-clock seconds since the leg started, so uneven timer ticks
				// do not change the speed of motion.
				float intervalSec = (new Date().getTime() - myLastTime.getTime())/1000f;
				float deltaSpeed = myInterpolationFunctor.distanceAt(intervalSec);
				
				// The functor yields a non-negative distance; its sign is flipped when the target
				// lies below the start.
				if(myNextValue - myLastValue < 0) deltaSpeed = -deltaSpeed;

				myValue = myLastValue + deltaSpeed;
				
				// Overshoot example: from 3 toward 4 with distance 1.5, |1.5| > |1|, so the value
				// snaps to 4 and a new leg starts from 4.
				if(Math.abs(deltaSpeed) > Math.abs(myNextValue - myLastValue)){
					myValue = myNextValue;
					dispatchValueChange();
					startInterpolation(myValue);
				} else {
					dispatchValueChange();
				}
			}
		}
	};

	private boolean myIsDebug = false; // moves the value back and forth between -10 and 10
	private float myDebugDv = .05f;
	private float myBaseValue = 0f;
	private DynamicWindSpeedGenerator.InterpolationFunctor myInterpolationFunctor;
	private float myHiRadius = 0f;
	private float myLoRadius = 0f;
	private float myValue = 0f;
	private float myLastValue = Float.NaN;
	private Date myLastTime = null;
	private boolean myIsPlay = false;
	
	private float myFps = 25f;
	
	public EventDispatcher onChange = new EventDispatcher();

	private AppTimer myTimer;
	
	public static abstract class InterpolationFunctor {
		public float initialSpeed;
		public float acceleration;
		
		public InterpolationFunctor(float initialSpeed, float acceleration){
			this.initialSpeed = initialSpeed;
			this.acceleration = acceleration;
		}
		
		abstract public float distanceAt(float time);
	}
	
	public static class SimpleInterpolationFunctor extends InterpolationFunctor {

		public SimpleInterpolationFunctor(float initialSpeed, float acceleration) {
			super(initialSpeed, acceleration);
		}

		@Override
		public float distanceAt(float time) {
			// Distance = v0 * t + a * t * t / 2; e.g. v0 0 and a 5 at t = 2 s gives 10.
			return initialSpeed * time + acceleration * time * time /2f;
		}
	}

	public DynamicWindSpeedGenerator() {
		myInterpolationFunctor = new SimpleInterpolationFunctor(1f, 5f);
		this.setRadius(2f);
		
		// The initial delay is 40 ms, matching the default myFps of 25, scaled by Debug.timeScale.
		myTimer = new AppTimer((long)(40f * Debug.timeScale)); // millisecs
		myTimer.onTick.add(this.interpolationTick);
	}

	public void dispose(){
		myTimer.onTick.remove(this.interpolationTick);
		myTimer.stop();
	}
	
	
	private void startInterpolation(float from){
		myLastValue = from;
		myLastTime = new Date();
		// The target is uniform within the range; with base 5 and both radii 1 it falls in [4, 6).
		myNextValue = (float) (getMin() + Math.random()*(getMax() - getMin()));
	}

	public boolean isPlay () {
		return this.myIsPlay;
	}

	public void setPlay (boolean isPlay) {
		if (myIsPlay == isPlay) return;
		myIsPlay = isPlay;
		
		validateTimer();
	}
	
	private void validateTimer () {
		boolean isPlay = myIsPlay;
		// Timer start and stop follow myIsPlay only when the timer's state actually differs.
		if (myTimer.isRunning() == isPlay) return;

		if (isPlay)
			myTimer.start();
		else
			myTimer.stop();
		
		// Stopping discards the current leg, so resuming starts a fresh leg from the base value
		// instead of jumping by the paused time.
		if (!isPlay) invalidateInterpolation();
	}

	public float getValue(){
		return myValue;
	}

	public void setBaseValue(float value) {
		if (Float.isNaN(value)) {
			Debug.warn("v is NaN");
			return;
		}
		if (myBaseValue == value) return;
		myBaseValue = value;
		// The value jumps to the new base immediately, and the next tick starts a leg from there.
		myValue = myBaseValue;
		invalidateInterpolation();
	}
	
	public float getBaseValue() {
		return myBaseValue;
	}
	
	public void setRadius(float value){
		// Setting both radii at once makes the range symmetric around the base.
		if((myHiRadius == value) && (myLoRadius == value)) return;

		myHiRadius = value;
		myLoRadius = value;
		invalidateInterpolation();
	}
	
	public void setHiRadius(float value){
		if(myHiRadius == value) return;
		myHiRadius = value;
		
		invalidateInterpolation();
	}
	
	public void setLoRadius(float value){
		if(myLoRadius == value) return;
		myLoRadius = value;
		
		invalidateInterpolation();
	}
	
	/**
	 * The functor is swapped without invalidating, so an active leg continues with the new motion
	 * law from its original start time.
	 */
	public void setInterpolationFunctor(InterpolationFunctor functor) {
		myInterpolationFunctor = functor;
	}
	
	private float getMax(){
		return myBaseValue + myHiRadius;
	}
	
	private float getMin(){
		return myBaseValue - myLoRadius;
	}
	
	private void invalidateInterpolation () {
		myLastValue = Float.NaN;
	}
	
	@SuppressWarnings("unchecked")
	private void dispatchValueChange(){
		onChange.dispatch(null);
	}
	
	private void debugInterpolationTick () {
		// The step reverses once the next value would exceed 10 in magnitude.
		if(Math.abs(myValue + myDebugDv) > 10) myDebugDv = -myDebugDv;
		myValue += myDebugDv;
		dispatchValueChange();
	}

	public void setFps (float fps) {
		if (myFps == fps) return;
		myFps = fps;
		validateDelay();
		invalidateInterpolation();
	}

	private void validateDelay () {
		// For example, fps 5 gives 200 ms times Debug.timeScale; negative results are clamped to
		// 0.
		float millis = 1000f / myFps * Debug.timeScale;
		long millisLong = (long)Math.max(0, millis);
		myTimer.setDelay(millisLong);
	}
}
