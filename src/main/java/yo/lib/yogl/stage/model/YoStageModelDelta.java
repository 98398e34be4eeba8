package yo.lib.yogl.stage.model;

/**
 * What changed in a YoStageModel (the delta of its onChange DeltaEvent).
 */
public class YoStageModelDelta {
	/** The moment, the location or everything changed. */
	public boolean all;
	/**
	 * The flags only accumulate until apply() sends the delta and drops it.
	 */
	public boolean weather;
	public boolean light;
}
