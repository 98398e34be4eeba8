/*
 * Hosts a preference fragment of developer switches that mirror DebugFlags. On each onStart the
 * flags are copied into the switches and the hours list is filled. On each onPause the values are
 * written back and the settings applied, so a change is stored only once the screen pauses.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.DebugFlags;
import rs.lib.Debug;
import rs.lib.locale.Localizer;
import yo.lib.android.BaseActivity;

public class DebugSettingsActivity extends BaseActivity {

    public DebugSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle bundle) {
            addPreferencesFromResource(R.xml.debug_settings);
            initPreferences();
        }

        @Override
        public void onStart() {
            super.onStart();
            loadValues();
        }

        @Override
        public void onPause() {
            saveValues();
            super.onPause();
        }

        private void initPreferences() {
        }

        private void loadValues() {
            ((SwitchPreferenceCompat)findPreference("fps_counter")).setChecked(DebugFlags.isFpsCounterVisible());

            ((SwitchPreferenceCompat)findPreference("debug_panel")).setChecked(DebugFlags.isDebugPanelVisible());
            ((SwitchPreferenceCompat)findPreference("parallax_panel")).setChecked(DebugFlags.Parallax.isPanelVisible());
            ((SwitchPreferenceCompat)findPreference("debug_visibility")).setChecked(DebugFlags.isDebugVisibility());
            SwitchPreferenceCompat doNotLockLandscapes = findPreference("do_not_lock_landscapes");
            doNotLockLandscapes.setChecked(DebugFlags.isDoNotLockLandscapes());
            // This switch is shown only in debug builds.
            doNotLockLandscapes.setVisible(Debug.isDebug);

            // The value is turned into a string because list values are strings. A stored number
            // outside 6 to 24 matches no entry.
            String minimalHours = "" + DebugFlags.getMinimalHoursToFillScreen();
            ListPreference hoursPreference = findPreference("minimal_hours_to_fill_screen");
            // hoursMax is exclusive. The array holds 25 - 6 = 19 slots: i = 6 goes to index 0, and
            // i = 24 goes to index 18.
            int hoursMax = 25;
            String[] hours = new String[hoursMax - 6];
            for(int i = 6; i < hoursMax; i++) {
                hours[i - 6] = "" + i;
            }

            // The same array serves as labels and values, so the list shows exactly the number
            // that is stored.
            hoursPreference.setEntries(hours);
            hoursPreference.setEntryValues(hours);
            hoursPreference.setDialogTitle(Localizer.localize("Minimal hours to fill screen"));
            hoursPreference.setValue(minimalHours);
        }

        private void saveValues() {
            DebugFlags.setFpsCounterVisible(((SwitchPreferenceCompat)findPreference("fps_counter")).isChecked());
            DebugFlags.setDebugPanelVisible(((SwitchPreferenceCompat)findPreference("debug_panel")).isChecked());
            DebugFlags.Parallax.setPanelVisible(((SwitchPreferenceCompat)findPreference("parallax_panel")).isChecked());
            DebugFlags.setDebugVisibility(((SwitchPreferenceCompat)findPreference("debug_visibility")).isChecked());
            // This switch is written even when it is hidden in release builds, which stores back
            // the value loaded in onStart.
            DebugFlags.setDoNotLockLandscapes(((SwitchPreferenceCompat)findPreference("do_not_lock_landscapes")).isChecked());
            ListPreference pref = findPreference("minimal_hours_to_fill_screen");
            if (pref != null) {
                // getValue is null when nothing is selected, and then the stored hours stay
                // unchanged. Values can only come from the 6 to 24 list, so parseInt receives
                // digits.
                String minimalHoursValue = pref.getValue();
                if (minimalHoursValue != null) {
                    DebugFlags.setMinimalHoursToFillScreen(Integer.parseInt(minimalHoursValue));
                }
            }

            AppSettings.getCurrent().apply();
            AppSettings.getCurrent().apply();
        }
    }

}
