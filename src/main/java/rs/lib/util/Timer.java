package rs.lib.util;

/**
 * A DelayTimer that can be reset: stopped, so the next start counts from zero; disposed, it also
 * forgets its listeners.
 */
public class Timer extends DelayTimer {
	public Timer(long delay, int repeatCount) {
		super(delay, repeatCount);
	}

	public void reset() {
		// Same as stop; the next start sets the count back to zero.
		stop();
	}

	public void dispose() {
		stop();
		onTick.removeAll();
	}
}
