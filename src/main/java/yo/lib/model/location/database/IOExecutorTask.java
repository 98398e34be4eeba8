package yo.lib.model.location.database;

import rs.lib.task.AsyncTask;

/**
 * A task whose doRun() runs on the IO executor; it finishes on the thread that created it.
 */
public abstract class IOExecutorTask extends AsyncTask {
	public IOExecutorTask() {
		// Set for every subclass, so each doRun runs on the one io thread, in start order.
		setExecutor(IOExecutor.geti().getExecutor());
	}

	@Override
	protected abstract void doRun();

	public static void execute(Runnable runnable) {
		IOExecutor.geti().getExecutor().execute(runnable);
	}
}
