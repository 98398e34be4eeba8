/*
 * Emits tickEvent with a null payload once per second for as long as the object lives. The
 * constructor creates a Ticker with a 1000 ms delay, forwards each of its ticks and starts it.
 */
package yo.widget.clock;

import android.content.Context;

import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Ticker;

public class ClockTicker {
	public Signal tickEvent = new Signal();
	private Ticker ticker;
	private long intervalMillis = 1000;
	private Context context = Platform.getInstance().getContext();

	public ClockTicker() {
		ticker = new Ticker(intervalMillis);
		ticker.tickSignal.add(tickListener);
		ticker.start();
	}

	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onTick((Event)event);
		}

		public void onTick(Event e) {

			tickEvent.dispatch(null);
		}
	};

	private EventListener updateListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onUpdate((Event)event);
		}

		public void onUpdate(Event e) {
			if (ticker == null) {
				return;
			}
			// Emits a tick at once and restarts the ticker, so the next tick comes a full interval
			// later.
			ticker.stop();
			tickEvent.dispatch(null);
			long period = intervalMillis;
			ticker.setDelay(period);
			ticker.start();
		}
	};
}
