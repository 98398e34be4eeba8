package yo.host.ui.landscape.state.data.flags;

/**
 * The discovery hint of the speed dial: shown, pointing at the main button (new) or, once that was
 * tapped, at its actions (seen).
 */
public class HintState {
    public boolean isVisible;
    public boolean isNew;
    public boolean isSeen;

    /**
     * All flags start false, so a new hint is hidden.
     */
    public HintState() {
    }

    public HintState(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
