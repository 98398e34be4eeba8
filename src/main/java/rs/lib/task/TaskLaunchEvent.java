package rs.lib.task;

/**
 * Tells that a task was launched, so others can watch it.
 */
public class TaskLaunchEvent extends TaskEvent {
	public TaskLaunchEvent(Task task) {
		// Type "launch", apart from "start", "error" and "finish", which a task itself dispatches.
		super("launch", task);
	}
}
