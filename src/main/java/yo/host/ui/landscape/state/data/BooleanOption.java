/*
 * Holds an on/off state with an optional display label; on and off are shared static instances
 * built with each state.
 */
package yo.host.ui.landscape.state.data;

public class BooleanOption {
    public static BooleanOption on = new BooleanOption(true);
    public static BooleanOption off = new BooleanOption(false);

    public BooleanOption(boolean enabled) {
        this.enabled = enabled;
    }

    public CharSequence label;
    public boolean enabled = true;
}
