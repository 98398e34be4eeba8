package rs.lib;

/**
 * A plain error record: an id and a message.
 */
public class ErrorInfo {
	private final String id;
	private final String message;

	public ErrorInfo(String id, String message) {
		this.id = id;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Reads as "id: message", for example "network: timeout".
	 */
	@Override
	public String toString() {
		return id + ": " + message;
	}
}
