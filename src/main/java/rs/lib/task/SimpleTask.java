package rs.lib.task;

/**
 * Runs doRun() on start, on the caller's thread, and finishes.
 */
public class SimpleTask extends Task2 {
	@Override
	protected void doStart() {
		doRun();
		done();
	}

	protected void doRun() {
	}
}
