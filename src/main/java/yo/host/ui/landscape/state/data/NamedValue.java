/*
 * Plain holder pairing a name with an integer count, both mutable.
 */
package yo.host.ui.landscape.state.data;

public class NamedValue {
    public String name;

    public NamedValue(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public int count;
}
