package rs.lib.task;

/**
 * Runs its tasks one after another.
 */
public class SequenceTask extends CompositeTask {
	@Override
	protected String getDefaultMode() {
		// Each added child waits for all earlier ones unless added with another mode.
		return "successive";
	}
}
