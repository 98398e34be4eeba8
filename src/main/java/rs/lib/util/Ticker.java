/*
 * Wraps a repeating AppTimer and forwards each timer event as tickSignal after stamping elapsedMs.
 * The time comes from the uptime clock, which does not jump when the wall clock is changed.
 */
package rs.lib.util;

import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * Animation clock: while started, dispatches tickSignal every delay ms on its thread, with
 * elapsedMs the time since the previous tick.
 */
public class Ticker {
	public Signal<Event> tickSignal = new Signal<>();
	public long elapsedMs;

	private final AppTimer myTimer;
	private long myLastMs;
	private final EventListener<Event> onTimerTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			long now = SystemClock.uptimeMillis();
			elapsedMs = now - myLastMs;
			myLastMs = now;
			tickSignal.dispatch(event);
		}
	};

	public Ticker(long delayMs) {
		myTimer = new AppTimer(delayMs);
		myTimer.onTick.add(onTimerTick);
	}

	public void start() {
		// Resets the reference time, so the first tick's elapsedMs counts from start and not from
		// the last tick before a stop.
		myLastMs = SystemClock.uptimeMillis();
		myTimer.start();
	}

	public void stop() {
		myTimer.stop();
	}

	public void setDelay(long delayMs) {
		myTimer.setDelay(delayMs);
	}

	public void dispose() {
		myTimer.stop();
		myTimer.onTick.remove(onTimerTick);
		tickSignal.removeAll();
	}
}
