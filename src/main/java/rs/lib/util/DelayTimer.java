/*
 * Ticks come from the tick Runnable: start posts it once, and it posts itself again after each run
 * until the repeat count is reached or stop clears running and removes the waiting post.
 */
package rs.lib.util;

import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadControl;
import rs.lib.thread.ThreadManager;

/**
 * Dispatches onTick every delay milliseconds, repeatCount times (0: until stopped), on the thread
 * it was created on (through that thread's controller, postDelayed).
 */
public class DelayTimer {
	public Signal<Event> onTick = new Signal<>();

	private long delay;
	private int repeatCount;
	private int count;
	private boolean running;
	private final ThreadControl thread;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			count++;
			// The next tick is posted before listeners run, so a listener that calls stop() also
			// removes that post. With repeatCount 3, the third run clears running and posts
			// nothing.
			if (repeatCount > 0 && count >= repeatCount) running = false;
			else thread.postDelayed(this, delay);
			onTick.dispatch(new Event("tick"));
		}
	};

	public DelayTimer(long delay, int repeatCount) {
		this.delay = delay;
		this.repeatCount = repeatCount;
		ThreadControl current = ThreadManager.getCurrent();
		// With no controller for the current thread, the ticks go to the main thread.
		thread = current != null ? current : Platform.getInstance().mainThreadController;
	}

	public void start() {
		if (running) return;
		running = true;
		count = 0;
		thread.postDelayed(tick, delay);
	}

	public void stop() {
		if (!running) return;
		running = false;
		thread.removeCallbacks(tick);
	}

	public boolean isRunning() {
		return running;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
}
