package yo.host.ui.landscape.state.data;

/**
 * The action mode over the selected landscapes, and which of its actions are enabled.
 */
public class ActionModeState {
    /**
     * Fixed at construction; the enabled flags start false until set.
     */
    public final boolean active;
    public boolean editEnabled;
    public boolean shareEnabled;
    public boolean bindingEnabled;

    public ActionModeState(boolean active) {
        this.active = active;
    }
}
