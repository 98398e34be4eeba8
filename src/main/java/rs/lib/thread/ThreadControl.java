package rs.lib.thread;

import rs.lib.event.EventDispatcher;

/**
 * A controller bound to one thread: runs work on it now, later, or deferred.
 */
public interface ThreadControl {
	void post(Runnable task);
	void postDelayed(Runnable task, long delayMillis);
	void removeCallbacks(Runnable task);
	/** Queues the task on the controller's thread. */
	void queueEvent(Runnable task);
	Thread getThread();
	Deferrer getDeferrer();
	EventDispatcher getEventDispatcher();
	boolean isFinished();
	boolean isOnThreadOrFinished();
}
