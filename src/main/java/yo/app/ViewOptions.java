package yo.app;

/**
 * How a stage view is shown: while enabled it takes the user's touches (the main screen turns
 * that off while a dialog covers it).
 */
public class ViewOptions {
    /**
     * On by default, so a new view takes touches at once.
     */
    private boolean myIsEnabled = true;

    public boolean isEnabled() {
        return myIsEnabled;
    }

    public void setEnabled(boolean value) {
        myIsEnabled = value;
    }
}
