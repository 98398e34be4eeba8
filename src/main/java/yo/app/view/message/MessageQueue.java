package yo.app.view.message;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The HUD's messages: shown one at a time, in the order they were started; when the shown one
 * closes, the next one shows. onChange tells the view to draw again. Main thread.
 */
public class MessageQueue {
    public final Signal<Event> onChange = new Signal<>();

    private final ArrayList<MessageTask> myTasks = new ArrayList<>();

    /** The message shown, or null. */
    public MessageTask getCurrent() {
        // The head of the list is the one shown.
        return myTasks.isEmpty() ? null : myTasks.get(0);
    }

    void add(MessageTask task) {
        myTasks.add(task);
        onChange.dispatch(new Event("change"));
    }

    boolean remove(MessageTask task) {
        // An absent task changes nothing and dispatches nothing. A task added twice loses only one
        // entry.
        if (!myTasks.remove(task)) return false;
        onChange.dispatch(new Event("change"));
        return true;
    }
}
