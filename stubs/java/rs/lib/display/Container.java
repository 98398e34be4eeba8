// Stand-in for the renderer's sized display container: a container with its own size, which
// dispatches onSizeChange when the size changes.
package rs.lib.display;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

public class Container extends DisplayContainer {
	public final EventDispatcher<Event> onSizeChange = new EventDispatcher<>();

	public void setSize(float width, float height) {
		if (width == myWidth && height == myHeight) return;
		myWidth = width;
		myHeight = height;
		onSizeChange.dispatch(new Event("sizeChange"));
	}
}
