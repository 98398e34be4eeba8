package yo.host.ui.landscape.state.data;

/**
 * Mutable holder; enabled defaults to true until a caller changes it.
 */
public class LandscapeSettings {
    public String key;
    public String value;
    public boolean enabled = true;
    public int index;
}
