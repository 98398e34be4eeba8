package yo.host.ui.landscape.state.data;

/**
 * Scroll the list to an item: the category's index in the list and the item's in its category.
 */
public class ScrollRequest {
    public final int category;
    public final int item;
    /**
     * Both start false; only category and item are fixed at construction.
     */
    public boolean animate;
    public boolean toMiddle;

    public ScrollRequest(int category, int item) {
        this.category = category;
        this.item = item;
    }
}
