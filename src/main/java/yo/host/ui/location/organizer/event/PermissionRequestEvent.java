package yo.host.ui.location.organizer.event;

import rs.lib.event.Event;

/**
 * Asks the host of the location search panel to request a permission; the answer goes back to
 * LocationSearchController.onPermissionResult with the same request code.
 */
public class PermissionRequestEvent extends Event {
    public final String permission;
    /**
     * The controller uses it to match an answer to the request it made.
     */
    public final int requestCode;

    public PermissionRequestEvent(String permission, int requestCode) {
        // The type string, distinct from the "openActivity" of OpenActivityEvent.
        super("permissionRequest");
        this.permission = permission;
        this.requestCode = requestCode;
    }
}
