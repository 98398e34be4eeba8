package yo.lib.model.landscape.api.model;

import java.util.List;

/**
 * A showcase group as the server sends it (Gson).
 */
public class ServerGroupInfo {
	/**
	 * Stored as GroupEntity.groupId, which is unique among the stored groups.
	 */
	public long id;
	public String name;
	public boolean isPremium;
	/** The showcase version in which the group was added or last changed. */
	public int version;
	public List<ServerLandscapeInfo> landscapes;
}
