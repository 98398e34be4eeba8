package rs.lib.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rs.lib.thread.ThreadControl;

/**
 * Runs doRun() on a background executor and finishes on the task's own thread. An exception
 * thrown by doRun() is rethrown there.
 */
public class AsyncTask extends Task {
	/**
	 * A cached pool makes threads as needed, so tasks do not wait on one another.
	 */
	private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

	private Executor executor = DEFAULT_EXECUTOR;

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	protected void doStart() {
		final ThreadControl home = getThreadController();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Only a RuntimeException is carried home; an Error stays on the worker thread.
				RuntimeException error = null;
				try {
					doRun();
				} catch (RuntimeException e) {
					error = e;
				}
				final RuntimeException thrown = error;
				home.post(new Runnable() {
					@Override
					public void run() {
						if (thrown != null) throw thrown;
						// A task cancelled while doRun() ran has finished already and is not
						// finished again.
						if (!isFinished()) done();
					}
				});
			}
		});
	}

	protected void doRun() {
	}
}
