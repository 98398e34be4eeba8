package yo.host.ui.landscape.state.data;

/**
 * A dialog to show or close: the landscape binding choice (titles, selectedIndex; a confirmation
 * has an OK button), the delete confirmation (message) and the unlock pager.
 */
public class PagerState {
    public boolean isVisible;
    public boolean isConfirmation;
    public int selectedIndex;
    public CharSequence[] titles;
    public String message;

    public PagerState() {
    }

    /**
     * The empty constructor leaves the dialog hidden, with isVisible false.
     */
    public PagerState(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
