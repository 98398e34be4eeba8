package rs.lib.task;

/**
 * A task that whoever started it ends by calling done().
 */
public class ManualTask extends Task {
	/**
	 * Public, so whoever started the task can end it from outside.
	 */
	@Override
	public void done() {
		super.done();
	}
}
