package rs.lib.locale;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Tells listeners that the app's language changed.
 */
public class LocaleManager {
	public static final Signal<Event> onChange = new Signal<>();

	public static void dispatchChange() {
		// Each dispatch makes a new event, so listeners never share one event object.
		onChange.dispatch(new Event("change"));
	}
}
