package rs.lib.ui;

/**
 * A row of a single-choice list: its id, title, optional summary, and whether it is the chosen one.
 */
public class CheckedItem {
	public final String id;
	public String title;
	/**
	 * May stay null; the constructor sets only id and title.
	 */
	public String summary;
	public boolean selected;

	public CheckedItem(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
