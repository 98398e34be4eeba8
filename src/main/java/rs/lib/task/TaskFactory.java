/*
 * Builds a new task on demand; BuildTask calls build() on its target thread.
 */
package rs.lib.task;

public interface TaskFactory {
	Task build();
}
