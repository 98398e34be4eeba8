package rs.lib.task;

import rs.lib.event.EventListener;
import rs.lib.thread.ThreadControl;

/**
 * Builds a task with the factory on the given thread, runs it there, and finishes on its own
 * thread the way the built task finished.
 */
public class BuildTask extends Task {
	private final ThreadControl thread;
	private final TaskFactory factory;
	private volatile Task built;

	public BuildTask(ThreadControl thread, TaskFactory factory) {
		this.thread = thread;
		this.factory = factory;
	}

	@Override
	protected void doStart() {
		final ThreadControl home = getThreadController();
		thread.post(new Runnable() {
			@Override
			public void run() {
				// Cancelled before this thread got to it: nothing is built.
				if (!isRunning()) return;
				final Task task = factory.build();
				built = task;
				task.onFinishSignal.addOnce(new EventListener<TaskEvent>() {
					@Override
					public void onEvent(TaskEvent e) {
						// The built task finishes on the other thread; this task finishes on its
						// own.
						home.post(new Runnable() {
							@Override
							public void run() {
								finishLike(task);
							}
						});
					}
				});
				task.start();
			}
		});
	}

	@Override
	protected void doCancel() {
		thread.post(new Runnable() {
			@Override
			public void run() {
				// Null when the cancel comes before the build.
				Task task = built;
				if (task != null) task.cancel();
			}
		});
	}
}
