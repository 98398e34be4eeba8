package yo.host.ui.landscape.state.data.flags;

import android.content.Intent;

/**
 * What the organizer gives back: the result code (RESULT_OK for a pick, RESULT_CANCELED for back,
 * 11 for close) and, in the intent, the picked landscape (null for the location's default one)
 * with its title and flags.
 */
public class LandscapeResult {
    /**
     * These key strings are what the reading screen looks up; renaming one makes its value read as
     * missing there.
     */
    public static final String EXTRA_LANDSCAPE_ID = "extra_landscape_id";
    public static final String EXTRA_TITLE = "extra_landscape_title";
    public static final String EXTRA_EVERYWHERE = "extra_is_everywhere";
    public static final String EXTRA_MODIFIED = "extra_is_modified";
    public static final String EXTRA_UNLOCKED = "extra_is_unlocked";
    public static final String EXTRA_DISCOVERY = "extra_is_discovery";
    public static final String EXTRA_NEEDS_RELOAD = "extra_needs_reload";

    public int resultCode;
    public String landscapeId;
    public String title;
    public boolean isEverywhere;
    public boolean isModified;
    public boolean isUnlocked;
    public boolean isDiscovery;
    public boolean needsReload;

    /**
     * Writes every field, a null landscapeId included, which stands for the default landscape of
     * the location. resultCode is not put into the intent.
     */
    public void fillIntent(Intent intent) {
        intent.putExtra(EXTRA_LANDSCAPE_ID, landscapeId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_EVERYWHERE, isEverywhere);
        intent.putExtra(EXTRA_MODIFIED, isModified);
        intent.putExtra(EXTRA_UNLOCKED, isUnlocked);
        intent.putExtra(EXTRA_DISCOVERY, isDiscovery);
        intent.putExtra(EXTRA_NEEDS_RELOAD, needsReload);
    }
}
