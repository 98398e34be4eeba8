package yo.activity;

/**
 * Told which location the user chose; forHome when it was chosen as home.
 */
public interface LocationSelectionListener {
    /**
     * MainFragment passes forHome true only for request 15.
     */
    void onLocationSelected(String id, boolean forHome);
}
