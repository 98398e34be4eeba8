package rs.lib.task;

import rs.lib.event.EventListener;
import rs.lib.thread.ThreadControl;

/**
 * Stands on the current thread for a task of another thread: it starts that task on its own thread
 * when needed and finishes here, the way that task finished.
 */
public class ThreadSwitchTask extends Task {
	private final Task task;

	public ThreadSwitchTask(Task task, String name) {
		this.task = task;
		setName(name);
	}

	@Override
	protected void doStart() {
		final ThreadControl home = getThreadController();
		// Listening before the finished check below, so a finish in between is not missed;
		// finishLike ignores the second call.
		task.onFinishSignal.addOnce(new EventListener<TaskEvent>() {
			@Override
			public void onEvent(TaskEvent e) {
				home.post(new Runnable() {
					@Override
					public void run() {
						finishLike(task);
					}
				});
			}
		});
		// Already ended: this task ends the same way at once.
		if (task.isFinished()) {
			finishLike(task);
			return;
		}
		if (!task.isStarted()) {
			task.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the task's thread, since it may have been started
					// meanwhile.
					if (!task.isStarted()) task.start();
				}
			});
		}
	}

	@Override
	protected void doCancel() {
		task.getThreadController().post(new Runnable() {
			@Override
			public void run() {
				task.cancel();
			}
		});
	}
}
