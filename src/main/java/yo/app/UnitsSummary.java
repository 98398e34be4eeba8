package yo.app;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitSystemManager;

/**
 * The summary of the units entry of the settings: the name of the current unit system.
 */
public class UnitsSummary {
    public static String getText() {
        // The system's display name goes through Localizer before it is shown.
        return Localizer.localize(UnitSystemManager.getInstance().getCurrentSystem().getDisplayName());
    }
}
