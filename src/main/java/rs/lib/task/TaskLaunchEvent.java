package rs.lib.task;

/**
 * Tells that a task was launched, so others can watch it.
 */
public class TaskLaunchEvent extends TaskEvent {
	public TaskLaunchEvent(Task2 task) {
		super("launch", task);
	}
}
