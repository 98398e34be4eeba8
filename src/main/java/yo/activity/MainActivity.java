package yo.activity;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import rs.lib.Debug;
import rs.lib.locale.Localizer;
import yo.app.R;
import yo.host.HostController;
import yo.host.ui.PurchaseLauncher;
import yo.lib.android.BaseActivity;

/**
 * The launcher activity, which Android starts after the Application: once the host has loaded
 * (asking its background executor starts the loading), it shows the main screen, MainFragment.
 * The alarm module and the notifications open it too. The settings, opened from the main screen,
 * end with a code of what to do next (onActivityResult).
 */
public class MainActivity extends BaseActivity<MainFragment> {
    /** The location search screen (started by its component name). */
    public static final String LOCATION_SEARCH = "yo.host.ui.location.LocationPickerActivity";
    /**
     * The settings are started on the activity, so their result arrives here, not in MainFragment.
     */
    public static final int SETTINGS_REQUEST = 1;

    public MainActivity() {
        // This reads HostController's executor, so the host must exist before Android builds the
        // activity.
        super(HostController.getInstance().backgroundExecutor, R.id.main_content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected MainFragment createFragment(Bundle savedInstanceState) {
        return new MainFragment();
    }

    /**
     * The settings' codes: buy the full version (through the billing service), send a report (the
     * recent log lines), set as daydream or as live wallpaper (the system's screens for them), and
     * the advertising consent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super passes results of requests that fragments started on to those fragments.
        if (requestCode != SETTINGS_REQUEST) return;
        switch (resultCode) {
            // RESULT_FIRST_USER is 1; the codes after it are the plain numbers 5 to 8.
            case RESULT_FIRST_USER:
                PurchaseLauncher.openPurchase(this);
                break;
            case 5:
                // The recent log is sent as plain text through the share chooser.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Debug.getLog());
                startActivity(Intent.createChooser(send, Localizer.localize("Send report")));
                break;
            case 6:
                startActivity(new Intent(Settings.ACTION_DREAM_SETTINGS));
                break;
            case 7:
                startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
                break;
            case 8:
                // only the free edition offers it, where the host has started the ads
                HostController.getInstance().getAdController().showConsentForm(this);
                break;
        }
    }

    /**
     * Opens the location search for a result to the fragment: request 14 searches for the text,
     * 15 chooses home. The result carries the chosen id as "locationId".
     */
    public static void openLocationSearch(Fragment fragment, String text, boolean forHome, int requestCode) {
        // Started by class name, so a renamed picker fails only at run time.
        Intent intent = new Intent().setClassName(fragment.requireContext(), LOCATION_SEARCH);
        intent.putExtra("extra_search_text", text);
        intent.putExtra("extra_for_home", forHome);
        fragment.startActivityForResult(intent, requestCode);
    }
}
