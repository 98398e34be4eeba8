package yo.host.ui.landscape.state.data.flags;

/**
 * The organizer's top section: its edit buttons, the landscape binding row (the geo-location home
 * only) with its summary (title), and whether the binding row is updated (active).
 */
public class LandscapeFlags {
    public boolean editEnabled;
    @Deprecated
    public boolean bindingVisible;
    public boolean active;

    public String title;
}
