/*
 * Shows the wallpaper settings inside the app. The constructor hands the host's background
 * executor and the content view id to the base activity, initContent sets the localized title, and
 * createFragment supplies the preference fragment. The fragment loads the preference resource,
 * retitles the set-as-wallpaper entry and listens to it itself.
 */
package yo.wallpaper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import rs.lib.locale.Localizer;

import yo.app.R;
import yo.host.HostController;
import yo.host.ui.options.BaseOptionsFragment;
import yo.lib.android.BaseActivity;

/**
 * The live wallpaper's settings as the app's settings open them ("inApp"): the "set as wallpaper"
 * entry returns result 7 for the caller to open the system's live-wallpaper chooser.
 */
public class WallpaperSettingsActivityForApp extends BaseActivity {

    public WallpaperSettingsActivityForApp() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Wallpaper"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.wallpaper_settings);
            // findPreference returns null when the key is absent, so the next lines depend on
            // wallpaper_settings defining "set_as_wallpaper".
            Preference preference = findPreference("set_as_wallpaper");
            preference.setTitle(Localizer.localize("Set As Wallpaper"));
            // The fragment itself is the listener, so each click on this entry reaches
            // onPreferenceClick below.
            preference.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Result 7 is set with no data before the activity finishes.
            getActivity().setResult(7);
            getActivity().finish();
            // Returning true marks the click as handled.
            return true;
        }
    }
}
