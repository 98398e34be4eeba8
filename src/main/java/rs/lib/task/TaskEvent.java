package rs.lib.task;

import rs.lib.event.Event;

/**
 * An event of a task: "start", "error", "finish".
 */
public class TaskEvent extends Event {
	public Task target;

	/**
	 * target stays null until setTarget().
	 */
	public TaskEvent(String type) {
		super(type);
	}

	public TaskEvent(String type, Task task) {
		super(type);
		target = task;
	}

	public void setTarget(Task task) {
		target = task;
	}

	public Task getTask() {
		return target;
	}
}
