package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yo.app.R;
import yo.host.HostController;
import yo.lib.android.BaseActivity;

/**
 * The launcher activity, which Android starts after the Application: once the host has loaded
 * (asking its background executor starts the loading), it shows the main screen, MainFragment.
 * The alarm module and the notifications open it too.
 */
public class MainActivity extends BaseActivity<MainFragment> {
    /** The location search screen (started by its component name). */
    public static final String LOCATION_SEARCH = "yo.host.ui.location.LocationPickerActivity";

    public MainActivity() {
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
     * Opens the location search for a result to the fragment: request 14 searches for the text,
     * 15 chooses home. The result carries the chosen id as "locationId".
     */
    public static void openLocationSearch(Fragment fragment, String text, boolean forHome, int requestCode) {
        Intent intent = new Intent().setClassName(fragment.requireContext(), LOCATION_SEARCH);
        intent.putExtra("extra_search_text", text);
        intent.putExtra("extra_for_home", forHome);
        fragment.startActivityForResult(intent, requestCode);
    }
}
