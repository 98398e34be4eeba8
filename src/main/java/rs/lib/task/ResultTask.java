package rs.lib.task;

/**
 * A task that ends with a result value.
 */
public class ResultTask<T> extends Task {
	/**
	 * Null until a subclass sets it.
	 */
	protected T result;

	public T getResult() {
		return result;
	}
}
