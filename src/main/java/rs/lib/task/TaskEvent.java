package rs.lib.task;

import rs.lib.event.Event;

/**
 * An event of a task: "start", "error", "finish".
 */
public class TaskEvent extends Event {
	public Task2 target;

	public TaskEvent(String type) {
		super(type);
	}

	public TaskEvent(String type, Task2 task) {
		super(type);
		target = task;
	}

	public void setTarget(Task2 task) {
		target = task;
	}

	public Task2 getTask() {
		return target;
	}
}
