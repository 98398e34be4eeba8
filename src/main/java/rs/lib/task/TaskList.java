package rs.lib.task;

/**
 * A list of tasks run one after another.
 */
public class TaskList extends SequenceTask {
}
