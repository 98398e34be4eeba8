/*
 * Plain data holder for one group of landscapes in the organizer, with flags and an ordering
 * index. The landscapes list defaults to an immutable empty list, so it must be replaced rather
 * than appended to.
 */
package yo.host.ui.landscape;

import java.util.Collections;
import java.util.List;

public class LandscapeCategory {
    public String type;
    public String title;
    public long lastUpdateTime;
    public boolean isRecent;
    public boolean isLocal;
    public boolean isNear;
    public boolean isNew;
    public List<LandscapeItem> landscapes = Collections.emptyList();
    public boolean isExpanded = true;
    public int sortOrder = 1;
    public boolean isUnlocked;
    public boolean isSelected;
    public int serverOrder;

    public LandscapeCategory(String type, String title) {
        this.type = type;
        this.title = title;
    }


    /**
     * Maps the type to a fixed index: native 0, near 1, user 2, recent 3, and any other type 4.
     * For example, "recent" passes the first switch, gets 3 in the second, and the third switch
     * returns 3. A null type throws, as a switch on a null String does.
     */
    public int getCategoryIndex() {
        switch(type) {
            case "native":
            case "user":
            case "near":
            case "recent":
                break;
            default:
                return 4;
        }
        int categoryIndex = -1;
        switch(type) {
            case "near":
                categoryIndex = 1;
                break;
            case "recent":
                categoryIndex = 3;
                break;
            case "user":
                categoryIndex = 2;
                break;
            case "native":
                categoryIndex = 0;
        }
        switch (categoryIndex) {
            case 0:
            default:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;

        }
    }
}
