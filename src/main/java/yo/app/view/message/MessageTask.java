package yo.app.view.message;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A message of the HUD: its text and, if set, what a click on it does (action). start() puts it in
 * its queue; in DEFAULT_MODE it stays until the user clicks it, which runs the action and closes
 * it. onClose tells when it closed (a CloseEvent).
 */
public class MessageTask {
    public static final int DEFAULT_MODE = 0;

    public static class CloseEvent extends Event {
        public final MessageTask task;

        public CloseEvent(MessageTask task) {
            super("close");
            this.task = task;
        }
    }

    public final Signal<Event> onClose = new Signal<>();
    public int mode = DEFAULT_MODE;
    public Runnable action;

    private final MessageQueue myQueue;
    private String myText;

    public MessageTask(MessageQueue queue) {
        myQueue = queue;
    }

    public String getText() {
        return myText;
    }

    public void setText(String text) {
        myText = text;
    }

    public void start() {
        // Starting twice queues the message twice.
        myQueue.add(this);
    }

    public void click() {
        // The action runs first, while this message is still the current one.
        if (action != null) action.run();
        close();
    }

    public void close() {
        // onClose fires only for a queued message: closing twice, or before start(), is silent.
        if (!myQueue.remove(this)) return;
        onClose.dispatch(new CloseEvent(this));
    }
}
