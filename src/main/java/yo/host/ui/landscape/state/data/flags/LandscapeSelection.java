package yo.host.ui.landscape.state.data.flags;

/**
 * A landscape the picker made or chose: its id and its title.
 */
public class LandscapeSelection {
    public String landscapeId;
    /**
     * Null for an editor result whose landscape has no known manifest.
     */
    public String title;
}
