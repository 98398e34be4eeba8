package yo.host.ui.location.organizer.event;

import android.os.Bundle;

import rs.lib.event.Event;

/**
 * Asks the host of the location search panel to open a screen for a result: the request code
 * tells which screen, the extras are its intent's.
 */
public class OpenActivityEvent extends Event {
    public final int requestCode;
    public final Bundle extras;

    public OpenActivityEvent(int requestCode, Bundle extras) {
        // The event's type string; PermissionRequestEvent uses "permissionRequest", so the two
        // requests have distinct types.
        super("openActivity");
        this.requestCode = requestCode;
        this.extras = extras;
    }
}
