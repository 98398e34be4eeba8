package yo.daydream;

import android.os.Bundle;

import rs.lib.locale.Localizer;

import yo.host.HostController;
import yo.lib.android.BaseActivity;

/**
 * The daydream's settings as the app's settings open them ("inApp"): their "set as daydream"
 * entry returns result 6.
 */
public class DreamSettingsActivityForApp extends BaseActivity {

    public DreamSettingsActivityForApp() {
        super(HostController.getInstance().backgroundExecutor);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Daydream"));
    }
}
