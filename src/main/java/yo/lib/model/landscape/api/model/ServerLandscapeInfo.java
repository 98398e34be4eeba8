package yo.lib.model.landscape.api.model;

/**
 * A photo landscape of a showcase group as the server sends it (Gson).
 */
public class ServerLandscapeInfo {
	/** The short id: the landscape's folder landscape/<id>/ on the appdata server. */
	public int id;
	/**
	 * Gson fills these fields from JSON keys of the same names; absent keys leave null or 0.
	 */
	public String name;
	/** null: the group's isPremium applies. */
	public Boolean isPremium;
}
