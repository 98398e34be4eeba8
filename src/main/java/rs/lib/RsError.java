package rs.lib;

/**
 * An error with an id (its kind, e.g. "network") and a message.
 */
public class RsError extends Exception {
	private final String id;

	public RsError(String id, String message) {
		super(message);
		this.id = id;
	}

	public RsError(String id, String message, Throwable cause) {
		super(message, cause);
		this.id = id;
	}

	/**
	 * The error kind, such as "network", "http" or "json"; the message is kept separately.
	 */
	public String getId() {
		return id;
	}
}
