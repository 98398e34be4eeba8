package yo.lib.skyeraser.ui.preview;

/**
 * The editor's host, told by a screen that it closes (back to the screen before it).
 */
public interface BackStackListener {
    /**
     * src: the code of the screen that closes.
     */
    void onClose(int src);
}
