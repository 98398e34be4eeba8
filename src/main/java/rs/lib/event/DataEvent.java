package rs.lib.event;

/**
 * An event carrying a value, e.g. the delta of a change.
 */
public class DataEvent extends Event {
	/**
	 * Any type, or null; public so listeners read it directly.
	 */
	public Object data;

	public DataEvent(String type, Object data) {
		super(type);
		this.data = data;
	}
}
