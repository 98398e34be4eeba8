package yo.lib.skyeraser.ui.preview;

/**
 * The editor's host, told by its screens that a screen is accepted (source: the code of what goes
 * next) or that the work is done (the landscape is saved).
 */
public interface ToolbarActionListener {
    /**
     * source: the code that says which screen comes next.
     */
    void onAccept(int source);

    /**
     * Sent after the landscape is saved.
     */
    void onDone();
}
