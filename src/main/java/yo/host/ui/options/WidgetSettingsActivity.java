package yo.host.ui.options;

import android.os.Bundle;

import rs.lib.locale.Localizer;

import yo.host.HostController;
import yo.lib.android.BaseActivity;

/**
 * The widgets' settings screen, opened from the settings.
 */
public class WidgetSettingsActivity extends BaseActivity {

    public WidgetSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Widgets"));
    }
}
