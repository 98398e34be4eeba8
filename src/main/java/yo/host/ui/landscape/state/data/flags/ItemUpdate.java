package yo.host.ui.landscape.state.data.flags;

/**
 * A category of the list to show again.
 */
public class ItemUpdate {
    public final String type;
    /**
     * Starts false; the catalog's reloadCategory sends it unset.
     */
    public boolean isChanged;

    public ItemUpdate(String type) {
        this.type = type;
    }
}
