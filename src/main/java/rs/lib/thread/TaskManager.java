package rs.lib.thread;

import rs.lib.task.Task;

/**
 * Runs tasks that no caller waits for.
 */
public class TaskManager {
	private static TaskManager instance;

	public static synchronized TaskManager getInstance() {
		if (instance == null) instance = new TaskManager();
		return instance;
	}

	public void run(Task task) {
		// Started on the caller's thread; no reference is kept.
		task.start();
	}
}
