package yo.host.ui.location.organizer;

/**
 * A row of the location search panel: the home row, a recent location or a server match.
 */
public class LocationItem {
    /** Position in the recents or in the server's answer; -1 for the home row. */
    public int index;
    public String title;
    public String subtitle;
    public String locationId;
    /** The icon (favorite or home), 0 for none; iconEnabled makes it a button. */
    public int iconId;
    public boolean iconEnabled;
    public boolean infoVisible;
    /**
     * LocationSearchView.getHomeItem looks for this flag only at position 0.
     */
    public boolean isHome;
    public boolean isFavorite;
    /**
     * While loading, the row shows its progress and hides the icon.
     */
    public boolean isLoading;
    /** The action button of the home row ("Use current location" or "Change"). */
    public boolean actionVisible;
    public String actionTitle;
    public int actionIconId;
    public boolean actionTextOnly;
    /** A recent that the user may remove. */
    public boolean editable;

    @Override
    public String toString() {
        return "LocationItem[index=" + index + ", title=" + title + ", locationId=" + locationId + ", home=" + isHome + "]";
    }
}
