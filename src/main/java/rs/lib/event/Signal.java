package rs.lib.event;

/**
 * A typed dispatcher: the same add / addOnce / remove / dispatch as EventDispatcher, carrying
 * values of type T.
 */
public class Signal<T> extends EventDispatcher<T> {
}
