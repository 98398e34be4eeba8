/*
 * A landscape item of type "near" that starts invisible but available, with sort index 2 instead
 * of the default 1.
 */
package yo.host.ui.landscape;

public class NearLandscapeItem extends LandscapeItem {
    public String geoLocationName;
    public boolean isNearSelected;
    public boolean isNewLocation;

    public NearLandscapeItem(String id) {
        super("near", id);
        sortIndex = 2;
        isVisible = false;
        isAvailable = true;
    }
}
