package rs.lib.net;

import java.util.ArrayList;

import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

/**
 * Keeps at most MAX_DOWNLOADS registered downloads running: a queue task, run before a download,
 * finishes when a place is free.
 */
public class DownloadManager {
	/**
	 * Counts registered downloads, not queue tasks waiting or passed.
	 */
	public static final int MAX_DOWNLOADS = 3;

	private static DownloadManager instance;

	private final ArrayList<DownloadTask> myRunning = new ArrayList<>();
	private final ArrayList<QueueTask> myWaiting = new ArrayList<>();

	public static synchronized DownloadManager geti() {
		if (instance == null) instance = new DownloadManager();
		return instance;
	}

	public Task createQueueTask() {
		return new QueueTask();
	}

	/** The download counts as running until it finishes. */
	public void register(final DownloadTask task) {
		synchronized (this) {
			myRunning.add(task);
		}
		// Any finish, cancel included, frees the place and may let a waiting queue task through.
		task.onFinishSignal.addOnce(new EventListener<TaskEvent>() {
			@Override
			public void onEvent(TaskEvent e) {
				synchronized (DownloadManager.this) {
					myRunning.remove(task);
				}
				release();
			}
		});
	}

	/** Lets waiting queue tasks finish, one at a time, while places are free. */
	private void release() {
		while (true) {
			QueueTask task;
			synchronized (this) {
				// The count is tested again after each pass, so a download that the passed task's
				// listeners register already takes its place.
				if (myWaiting.isEmpty() || myRunning.size() >= MAX_DOWNLOADS) return;
				task = myWaiting.remove(0);
			}
			// Outside the lock, since finishing runs listeners that may start and register
			// downloads.
			task.pass();
		}
	}

	private class QueueTask extends Task {
		@Override
		protected void doStart() {
			synchronized (DownloadManager.this) {
				myWaiting.add(this);
			}
			release();
		}

		@Override
		protected void doCancel() {
			// A cancelled queue task leaves the queue and is never passed.
			synchronized (DownloadManager.this) {
				myWaiting.remove(this);
			}
		}

		void pass() {
			done();
		}
	}
}
