package rs.lib.event;

/**
 * The message a model object dispatches on change; a DataEvent, so listeners read it as one.
 */
public class EventMessage extends DataEvent {
	/**
	 * Same fields as DataEvent; type names the change.
	 */
	public EventMessage(String type, Object data) {
		super(type, data);
	}
}
