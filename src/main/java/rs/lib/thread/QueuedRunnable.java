package rs.lib.thread;

/**
 * A runnable waiting in the Deferrer's queue, with a cancelled flag.
 */
public class QueuedRunnable {
	private final Runnable runnable;
	private boolean cancelled;

	public QueuedRunnable(Runnable runnable, String name) {
		this.runnable = runnable;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
