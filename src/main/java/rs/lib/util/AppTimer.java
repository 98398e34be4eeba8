package rs.lib.util;

/**
 * A timer that ticks every delay milliseconds until stopped.
 */
public class AppTimer extends DelayTimer {
	public AppTimer(long delay) {
		// A repeat count of 0 keeps DelayTimer ticking until stop is called.
		super(delay, 0);
	}
}
