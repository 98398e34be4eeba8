package yo.lib.model.location.database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one background thread for database and cache file work, so writes run in the order they
 * were started.
 */
public class IOExecutor {
	private static IOExecutor instance;

	private final ExecutorService myExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "io");
			// A daemon thread does not keep the process alive, so queued work may not run at exit.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Synchronized so concurrent first calls create a single executor and thread.
	 */
	public static synchronized IOExecutor geti() {
		if (instance == null) instance = new IOExecutor();
		return instance;
	}

	public ExecutorService getExecutor() {
		return myExecutor;
	}
}
