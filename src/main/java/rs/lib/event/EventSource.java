package rs.lib.event;

/**
 * Base of model objects that dispatch events; subclasses declare their own dispatchers.
 */
public class EventSource {
}
