package rs.lib.event;

/**
 * Base event: a type name, and a flag a listener sets to stop the dispatcher's default action.
 */
public class Event {
	public String type;
	private boolean defaultPrevented;

	public Event(String type) {
		this.type = type;
	}

	/**
	 * Only sets the flag; nothing here clears it again.
	 */
	public void preventDefault() {
		defaultPrevented = true;
	}

	public boolean isDefaultPrevented() {
		return defaultPrevented;
	}
}
