package yo.lib.skyeraser.ui.preview;

/**
 * The editor's host as its steps see it: boolean options (the launching intent's extras first,
 * then those set, which go back with the result), the way to its other steps, and its end.
 */
public interface BooleanSettings {
    /**
     * Options set here go back to the caller with the result.
     */
    void setBoolean(String name, boolean flag);

    /**
     * defaultValue applies when the option is neither set nor in the launching intent.
     */
    boolean getBoolean(String name, boolean defaultValue);

    /** Goes to the landscape screen's step: 1 the preview, 2 pan and crop. */
    void navigate(int step);

    void finish();
}
