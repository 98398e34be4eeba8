package rs.lib.task;

/**
 * A group of tasks that runs as one task (see CompositeTask).
 */
public class TaskGroup extends CompositeTask {
}
