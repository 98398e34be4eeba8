// Stand-in for the analytics session tracking (an outside analytics service): nothing is tracked.
package yo.host;

public class SessionTracker {
    public void start() {
    }
}
