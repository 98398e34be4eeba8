package yo.host.ui.landscape.state.data;

/**
 * A permission to ask for: the rationale shown after a denial, the permission, and the request
 * code the view model goes on with once it is granted. enabled defaults to true.
 */
public class PermissionRequest {
    public String rationale;
    public String permission;
    public boolean enabled = true;
    /**
     * The view model matches this to the action to go on with; the restore uses 3.
     */
    public int requestCode;
}
