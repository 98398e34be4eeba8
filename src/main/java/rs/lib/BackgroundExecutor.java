package rs.lib;

/**
 * Runs work once the app's background loading is done; as a Readiness, whenReady is execute.
 */
public abstract class BackgroundExecutor implements Readiness {
	public abstract void execute(Runnable runnable);

	/**
	 * Hands the work straight to execute(); no readiness check of its own.
	 */
	@Override
	public void whenReady(Runnable runnable) {
		execute(runnable);
	}
}
