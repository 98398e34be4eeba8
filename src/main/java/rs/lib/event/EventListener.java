/*
 * A single callback that EventDispatcher.dispatch calls with each dispatched event.
 */
package rs.lib.event;

public interface EventListener<T> {
	void onEvent(T event);
}
