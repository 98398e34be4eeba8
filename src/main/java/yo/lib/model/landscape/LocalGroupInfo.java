package yo.lib.model.landscape;

/**
 * The app's own state of a showcase group (stored as Gson JSON in landscape_group.local_json).
 */
public class LocalGroupInfo {
	/** The group came with a showcase update, so its landscapes are new to the user. */
	public boolean isNew;
	/** The user was told about the group's new landscapes. */
	public boolean isNotified;
	/** When the group was stored, ms. */
	public long timestamp;
}
