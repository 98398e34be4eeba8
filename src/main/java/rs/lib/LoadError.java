package rs.lib;

/**
 * The error a task ends with (see Task.getError()), e.g. a failed download.
 */
public class LoadError extends RsError {
	public LoadError(String id, String message) {
		super(id, message);
	}

	/**
	 * Keeps the cause, for example the IOException behind a failed download.
	 */
	public LoadError(String id, String message, Throwable cause) {
		super(id, message, cause);
	}
}
