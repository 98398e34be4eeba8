package yo.lib.model.landscape.api.model;

import java.util.List;

/**
 * The landscape showcase as the server sends it (Gson; the JSON names are the field names).
 */
public class ServerShowcaseInfo {
	/**
	 * Becomes ShowcaseEntity.id when the showcase is stored.
	 */
	public int version;
	public String timestamp;
	public int groupCount;
	/** Absent (null) in a version_only answer. */
	public List<ServerGroupInfo> groups;
}
