package rs.lib.task;

/**
 * Runs doRun() on start, on the caller's thread, and finishes.
 */
public class SimpleTask extends Task {
	@Override
	protected void doStart() {
		// Runs and finishes inside start(), so start() returns a finished task.
		doRun();
		done();
	}

	protected void doRun() {
	}
}
