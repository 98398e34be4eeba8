/*
 * Mutable record for one landscape entry in the organizer, with a fixed type and an id. Equality
 * is based on ids.
 */
package yo.host.ui.landscape;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class LandscapeItem {
    public final String type;
    public boolean isSelected;
    public int sortIndex = 1;
    public boolean isChecked;
    public String previewPath;
    public String title;
    public boolean isPinned;
    public String id;
    public boolean isLocationDefault;
    public boolean isHidden;
    public LandscapeInfo landscapeInfo;
    public boolean isUserLandscape;
    public boolean isCurrent;
    public boolean isVisible = true;
    public boolean isAvailable;
    public boolean unlocked;


    /**
     * The id must be non-null, since hashCode and equals dereference it.
     */
    public LandscapeItem(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LandscapeItem)) return false;

        // Items whose id hashes differ are unequal before landscapeInfo is looked at. When the
        // hashes match and both items carry landscapeInfo, its ids decide; otherwise the item ids
        // decide.
        if (this.hashCode() != obj.hashCode()) return false;
        LandscapeItem other = (LandscapeItem)obj;
        if (this.landscapeInfo != null && other.landscapeInfo != null) {
            return this.landscapeInfo.getId().equals(other.landscapeInfo.getId());
        }
        return this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return super.toString() + String.format(": id=%s,unlocked=%b", id, unlocked);
    }
}
