package rs.lib.task;

import java.util.ArrayList;

import rs.lib.LoadError;
import rs.lib.event.EventListener;

/**
 * Runs child tasks and finishes when they have all finished. A "parallel" child (the default) is
 * started at once; a "successive" child waits until every child added before it has finished.
 * Children may be added while the task runs, and a child may already be running when added. A
 * child's error becomes this task's error unless it was added with ignoreError; after such an
 * error no further child is started.
 */
public class CompositeTask extends Task {
	private static class Child {
		Task task;
		boolean ignoreError;
		boolean successive;
	}

	private final ArrayList<Child> children = new ArrayList<>();
	private LoadError childError;

	protected String getDefaultMode() {
		return "parallel";
	}

	public void add(Task task) {
		add(task, false, null);
	}

	public void add(Task task, boolean ignoreError, String mode) {
		// a task that has already ended leaves nothing to wait for
		if (task.isFinished()) return;
		final Child child = new Child();
		child.task = task;
		child.ignoreError = ignoreError;
		child.successive = "successive".equals(mode == null ? getDefaultMode() : mode);
		children.add(child);
		task.onFinishSignal.addOnce(new EventListener<TaskEvent>() {
			@Override
			public void onEvent(TaskEvent e) {
				onChildFinish(child);
			}
		});
		// Added to a running composite: it is started now if its mode allows.
		if (isRunning()) update();
	}

	private void onChildFinish(Child child) {
		children.remove(child);
		Task task = child.task;
		// Only the first error counts; a cancelled child brings none.
		if (childError == null && !child.ignoreError && !task.isCancelled()) childError = task.getError();
		if (isRunning()) update();
	}

	@Override
	protected void doStart() {
		childError = null;
		update();
	}

	@Override
	protected void doCancel() {
		// A copy, since each cancelled child finishes and removes itself from the list.
		for (Child child : new ArrayList<>(children)) {
			child.task.cancel();
		}
	}

	private void update() {
		if (isCancelled()) return;
		boolean allFinished = true;
		// A copy, since a child started here may finish and remove itself.
		for (Child child : new ArrayList<>(children)) {
			if (child.task.isFinished()) continue;
			if (!child.task.isStarted()) {
				// After an error nothing more starts; a successive child waits while an earlier
				// one is unfinished, and the break holds back every child after it too.
				if (childError != null || (child.successive && !allFinished)) {
					allFinished = false;
					break;
				}
				child.task.start();
				// it may have finished inside start(); then this pass has been redone already
				if (!isRunning()) return;
				if (child.task.isFinished()) continue;
			}
			allFinished = false;
		}
		if (!allFinished && childError == null) return;
		if (childError != null) {
			// On error, children already running are waited for; unstarted ones stay unstarted.
			for (Child child : children) {
				if (child.task.isRunning()) return;
			}
			errorFinish(childError);
			return;
		}
		// Also reached at once when there are no children.
		finish();
	}
}
