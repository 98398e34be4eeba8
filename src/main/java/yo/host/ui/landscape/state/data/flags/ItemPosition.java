package yo.host.ui.landscape.state.data.flags;

/**
 * An item of the list that changed or was removed: its category type and its position there.
 */
public class ItemPosition {
    public String type;
    public int position;
    /**
     * changed and removed are separate flags; both start false.
     */
    public boolean changed;
    public boolean removed;
}
