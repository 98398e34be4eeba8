/*
 * One LogService object owns a single EventDispatcher; log() wraps the tag and message in a
 * LogEvent of type "log" and hands it to that dispatcher, reaching whatever listeners were added
 * through getDispatcher().
 */
package rs.lib.log;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Passes every log line (see Debug) to its listeners as a LogEvent.
 */
public class LogService {
	public static class LogEvent extends Event {
		private final String tag;
		private final String message;

		public LogEvent(String tag, String message) {
			super("log");
			this.tag = tag;
			this.message = message;
		}

		public String getTag() {
			return tag;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Created when the class loads, so getInstance() needs no locking and returns this same object
	 * on every call.
	 */
	private static final LogService instance = new LogService();
	private final EventDispatcher<LogEvent> dispatcher = new EventDispatcher<>();

	public static LogService getInstance() {
		return instance;
	}

	public EventDispatcher<LogEvent> getDispatcher() {
		return dispatcher;
	}

	public void log(String tag, String message) {
		dispatcher.dispatch(new LogEvent(tag, message));
	}
}
