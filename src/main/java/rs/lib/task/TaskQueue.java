package rs.lib.task;

/**
 * Tasks run side by side. A watcher queue starts by itself when a task is added to it, and counts
 * as finished whenever none of its tasks is running; it dispatches onFinishSignal each time its
 * last task finishes.
 */
public class TaskQueue extends CompositeTask {
	private boolean watcher;

	public void setWatcher(boolean watcher) {
		this.watcher = watcher;
	}

	@Override
	public void add(Task task) {
		super.add(task);
		// Only a watcher starts itself, and not for a task that has already ended.
		if (watcher && !isRunning() && !task.isFinished()) start();
	}

	@Override
	public boolean isFinished() {
		// An idle watcher reads as finished even before its first start, so CompositeTask.add
		// skips it.
		if (watcher) return !isRunning();
		return super.isFinished();
	}
}
