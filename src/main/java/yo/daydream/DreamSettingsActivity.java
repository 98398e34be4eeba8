/*
 * Hosts a preference screen for the daydream options. Its fragment loads values from DreamSettings
 * each time it starts, and writes them back and applies them each time it pauses. When opened with
 * the "inApp" extra it also offers a "Set As Daydream" item, whose click ends the activity with
 * result code 6. Volume is shown on the screen as 0–100 and stored as 0.0–1.0.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.locale.Localizer;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.ui.options.BaseOptionsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.android.BaseActivity;

public class DreamSettingsActivity extends BaseActivity {

    public DreamSettingsActivity() {
        // The fragment is placed in the window's root content view, and the executor comes from
        // the host controller.
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // While this screen is shown, the hardware volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseOptionsFragment {

        /**
         * Read from the launching intent's "inApp" extra, and false when the extra is absent.
         */
        private boolean inApp = false;

        /**
         * Left empty because the preferences are loaded in onPrepare instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        protected void onPrepare(Bundle savedInstanceState) {
            loadPreferences(R.xml.dream_settings);

            inApp = getActivity().getIntent().getBooleanExtra("inApp", false);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference preference = findPreference("set_as_daydream");
            preference.setTitle(Localizer.localize("Set As Daydream"));
            // the "set as daydream" item is only offered when opened from the app
            if (!inApp) {
                root.removePreference(preference);
            }

            preference = findPreference("sound");
            if (preference != null) {
                preference.setTitle(Localizer.localize("Sound"));
            }

            preference = findPreference("full_screen");
            preference.setTitle(Localizer.localize("Full Screen"));
            preference = findPreference("night_mode");
            preference.setTitle(Localizer.localize("Night mode"));
            preference.setSummary(Localizer.localize("Very dim display (for dark rooms)"));
        }

        @Override
        public void onStart() {
            super.onStart();
            getActivity().setTitle(Localizer.localize("Daydream"));

            loadValues();
        }

        @Override
        public void onPause() {
            // Saving on every pause means that leaving the screen keeps the edits, and onStart
            // reloads them on return.
            saveValues();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The item is absent when onPrepare removed it, so the click listener is attached only
            // for in-app launches.
            Preference preference = findPreference("set_as_daydream");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        private void loadValues() {
            SoundPreference soundPreference = (SoundPreference) findPreference("sound");
            // The stored fraction becomes a whole percentage by truncation: 0.755 gives 75.5,
            // which is stored as 75.
            int volume = (int)(DreamSettings.getVolume() * 100f);
            soundPreference.setVolume(volume);

            SwitchPreferenceCompat checkBoxPreference = (SwitchPreferenceCompat) findPreference("full_screen");
            if (checkBoxPreference != null) {
                checkBoxPreference.setChecked(DreamSettings.isFullscreen());
            }
            checkBoxPreference = (SwitchPreferenceCompat) findPreference("night_mode");
            if (checkBoxPreference != null) {
                checkBoxPreference.setChecked(DreamSettings.isNightMode());
            }
        }

        private void saveValues() {
            SwitchPreferenceCompat checkBoxPreference = (SwitchPreferenceCompat) findPreference("full_screen");
            if (checkBoxPreference != null) {
                boolean isChecked = checkBoxPreference.isChecked();
                DreamSettings.setFullscreen(isChecked);
            }
            checkBoxPreference = (SwitchPreferenceCompat) findPreference("night_mode");
            if (checkBoxPreference != null) {
                boolean isChecked = checkBoxPreference.isChecked();
                DreamSettings.setNightMode(isChecked);
            }
            SoundPreference soundPreference = (SoundPreference) findPreference("sound");
            int volume = soundPreference.getVolume();
            // Dividing by 100f keeps the fraction, so 75 becomes 0.75; integer division would turn
            // any volume below 100 into 0.
            DreamSettings.setVolume(volume/100f);
            // Stops any preview sound still playing from the sound preference once the screen is
            // left.
            soundPreference.stopSound();

            // The setters only invalidate the settings; this commits them once, after all three
            // values are written.
            AppSettings.getCurrent().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The key is compared without regard to case, and returning true marks every click as
            // handled.
            if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
                // Result code 6 is the only way the opener learns that the user chose to set the
                // daydream.
                getActivity().setResult(6);
                getActivity().finish();
            }
            return true;
        }
    }

}
