package rs.lib.event;

/**
 * An event carrying the delta object of a change.
 */
public class DeltaEvent extends Event {
	/**
	 * The change's delta; public and settable, of any type or null.
	 */
	public Object delta;

	public DeltaEvent(String type, Object delta) {
		super(type);
		this.delta = delta;
	}
}
