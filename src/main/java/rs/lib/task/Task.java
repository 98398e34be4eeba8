package rs.lib.task;

import rs.lib.Debug;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadControl;
import rs.lib.thread.ThreadManager;

/**
 * A unit of work that starts, then finishes once: done, with an error, or cancelled. Subclasses
 * override doStart() and call done() / finish() or errorFinish() when the work ends. On finish the
 * onFinishCallback runs first, then onFinishSignal is dispatched. The task belongs to the thread
 * it was created on.
 */
public class Task {
	public interface FinishCallback {
		void onFinish(TaskEvent e);
	}

	public interface FinishListener extends FinishCallback {
	}

	public Signal<TaskEvent> onStartSignal = new Signal<>();
	public Signal<TaskEvent> onErrorSignal = new Signal<>();
	public Signal<TaskEvent> onFinishSignal = new Signal<>();
	public FinishCallback onFinishCallback;
	public boolean userCanRetryAfterError;
	public boolean manual;

	private String name;
	private String label;
	/**
	 * The creating thread's controller; may be null, then the main thread's is used.
	 */
	private ThreadControl threadController = ThreadManager.getCurrent();
	private volatile boolean started;
	private volatile boolean finished;
	private volatile boolean cancelled;
	private LoadError error;
	private long startMs;

	public void start() {
		// A second start while running throws; a finished task may be started again.
		if (isRunning()) throw new IllegalStateException("Task.start(), already running, name=" + name);
		started = true;
		// Resets the outcome of the previous run.
		finished = false;
		cancelled = false;
		error = null;
		startMs = System.currentTimeMillis();
		onStartSignal.dispatch(new TaskEvent("start", this));
		doStart();
	}

	/**
	 * Starts a finished task again; the flags are those of the new run.
	 */
	public void retry(boolean manual, boolean userCanRetryAfterError) {
		// Unlike start(), a retry while running does nothing; startMs is kept from the first
		// start.
		if (isRunning()) return;
		this.manual = manual;
		this.userCanRetryAfterError = userCanRetryAfterError;
		boolean isError = error != null;
		started = true;
		finished = false;
		cancelled = false;
		error = null;
		onStartSignal.dispatch(new TaskEvent("start", this));
		doRetry(isError);
	}

	public void cancel() {
		if (!isRunning() || cancelled) return;
		// Set before doCancel() and finish(), so children and listeners already see isCancelled().
		cancelled = true;
		doCancel();
		finish();
	}

	protected void doStart() {
	}

	protected void doRetry(boolean isError) {
		doStart();
	}

	protected void doCancel() {
	}

	protected void doFinish(TaskEvent e) {
	}

	protected void done() {
		finish();
	}

	/**
	 * Records the error and dispatches onErrorSignal; unless a listener prevents the default, the
	 * error is logged. Then the task finishes.
	 */
	protected void errorFinish(LoadError e) {
		// After finishing, a late error is ignored; the first outcome stays.
		if (finished) return;
		error = e;
		TaskEvent event = new TaskEvent("error", this);
		onErrorSignal.dispatch(event);
		if (!event.isDefaultPrevented()) Debug.warn("Task error, name=" + name + ", error=" + e);
		finish();
	}

	protected void finish() {
		synchronized (this) {
			// Test and set under the lock: finish() from two threads dispatches once; before start
			// it does nothing.
			if (finished || !started) return;
			finished = true;
		}
		TaskEvent e = new TaskEvent("finish", this);
		// Order: doFinish, then onFinishCallback, then onFinishSignal.
		doFinish(e);
		if (onFinishCallback != null) onFinishCallback.onFinish(e);
		onFinishSignal.dispatch(e);
	}

	/**
	 * Ends this task the way the other one ended (used by tasks that run another task elsewhere).
	 */
	void finishLike(Task task) {
		if (finished) return;
		// Cancel wins over error, error over success.
		if (task.isCancelled()) cancel();
		else if (task.getError() != null) errorFinish(task.getError());
		else done();
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isRunning() {
		return started && !finished;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isSuccess() {
		return finished && !cancelled && error == null;
	}

	public LoadError getError() {
		return error;
	}

	public long getStartMs() {
		return startMs;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The controller of the thread the task was created on, or the main thread's.
	 */
	public ThreadControl getThreadController() {
		if (threadController == null) threadController = Platform.getInstance().mainThreadController;
		return threadController;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
