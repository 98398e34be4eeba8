package rs.lib.event;

import java.util.ArrayList;

/**
 * A list of listeners. dispatch() calls them in the order they were added, on the caller's thread,
 * from a copy of the list, so a listener may add or remove listeners while it runs. A listener
 * added with addOnce is removed before it is called.
 */
public class EventDispatcher<T> {
	private final ArrayList<EventListener<? super T>> listeners = new ArrayList<>();
	private final ArrayList<EventListener<? super T>> once = new ArrayList<>();

	public synchronized void add(EventListener<? super T> listener) {
		// Adding twice keeps one entry, so a listener is called once per dispatch.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public synchronized void addOnce(EventListener<? super T> listener) {
		// Also added as a plain listener, so hasListeners() counts it.
		add(listener);
		if (!once.contains(listener)) once.add(listener);
	}

	public synchronized void remove(EventListener<? super T> listener) {
		listeners.remove(listener);
		once.remove(listener);
	}

	public synchronized void removeAll() {
		listeners.clear();
		once.clear();
	}

	public synchronized boolean hasListeners() {
		return !listeners.isEmpty();
	}

	public void dispatch(T event) {
		ArrayList<EventListener<? super T>> copy;
		synchronized (this) {
			if (listeners.isEmpty()) return;
			copy = new ArrayList<>(listeners);
		}
		for (EventListener<? super T> listener : copy) {
			synchronized (this) {
				// removed by an earlier listener of this dispatch
				if (!listeners.contains(listener)) continue;
				// A once-listener leaves both lists before it is called, so a nested dispatch
				// skips it.
				if (once.remove(listener)) listeners.remove(listener);
			}
			listener.onEvent(event);
		}
	}
}
