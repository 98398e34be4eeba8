package yo.host.ui.landscape.state.data.flags;

/**
 * The speed dial: shown, opened, and its actions (photos, camera, browse for a file) with their
 * colours.
 */
public class FabState {
    public boolean isVisible;
    public boolean isExpanded;
    public boolean openEnabled;
    public int openColor;
    public boolean cameraEnabled;
    public int cameraColor;
    /**
     * Every flag starts false and each colour 0 until the view model sets them.
     */
    public boolean canPickDocument;
}
