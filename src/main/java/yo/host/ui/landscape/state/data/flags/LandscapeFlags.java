package yo.host.ui.landscape.state.data.flags;

/**
 * locked is deprecated; pinned, active and title are plain fields.
 */
public class LandscapeFlags {
    public boolean pinned;
    @Deprecated
    public boolean locked;
    public boolean active;

    public String title;
}
