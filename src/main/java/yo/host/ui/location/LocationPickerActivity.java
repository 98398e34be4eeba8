/*
 * Hosts a LocationPickerFragment in its fragment placeholder, with the host's background executor;
 * back finishes without an exit animation.
 */
package yo.host.ui.location;

import android.os.Bundle;

import yo.host.HostController;
import yo.lib.android.BaseActivity;

public class LocationPickerActivity  extends BaseActivity {

    public LocationPickerActivity() {
        super(HostController.getInstance().backgroundExecutor, yo.app.R.id.fragment_placeholder);
    }

    @Override
    protected void initContent(Bundle bundle) {
        setContentView(yo.app.R.layout.location_picker_activity);
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle bundle) {
        return new LocationPickerFragment();
    }

    @Override
    protected void defaultBackPressed() {
        // Close without a transition animation
        super.defaultBackPressed();
        // Zero for both resources turns off the enter and exit animations.
        overridePendingTransition(0, 0);
    }
}
