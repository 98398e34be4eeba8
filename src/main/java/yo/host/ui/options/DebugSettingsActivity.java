package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.DebugFlags;
import rs.lib.Debug2;
import rs.lib.locale.Localizer;
import yo.lib.android.BaseActivity;

/**
 * Debug options screen; values are loaded on start and written back on pause.
 */
public class DebugSettingsActivity extends BaseActivity {

    public DebugSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.translate("Debug"));
    }

    @Override
    protected androidx.g.a.d_2 createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle bundle) {
            b(R.xml.debug_settings);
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
            ((SwitchPreferenceCompat)a("fps_counter")).f(DebugFlags.isFpsCounterVisible());

            ((SwitchPreferenceCompat)a("debug_panel")).f(DebugFlags.isDebugPanelVisible());
            ((SwitchPreferenceCompat)a("parallax_panel")).f(DebugFlags.Parallax.isPanelVisible());
            ((SwitchPreferenceCompat)a("debug_visibility")).f(DebugFlags.isDebugVisibility());
            SwitchPreferenceCompat doNotLockLandscapes = ((SwitchPreferenceCompat)a("do_not_lock_landscapes"));
            doNotLockLandscapes.f(DebugFlags.isDoNotLockLandscapes());
            // This switch can be changed only while debug mode is on.
            doNotLockLandscapes.b(Debug2.isDebug);

            // The current value is turned into a string so it matches an entry in the list.
            String minimalHours = "" + DebugFlags.getMinimalHoursToFillScreen();
            CustomListPreference bhuItems = (CustomListPreference)a("minimal_hours_to_fill_screen");
            // Builds the choices "6" through "24": hoursMax 25 minus 6 gives 19 entries, with the
            // exclusive upper bound leaving out 25.
            int hoursMax = 25;
            String[] bhu = new String[hoursMax - 6];
            for(int i = 6; i < hoursMax; i++) {
                bhu[i - 6] = "" + i;
            }

            // The same array serves as both labels and values, so the stored string parses
            // directly as an int.
            bhuItems.a(bhu);
            bhuItems.b(bhu);
            bhuItems.a(Localizer.translate("Minimal hours to fill screen"));
            // If the stored value is outside 6..24, no entry matches.
            bhuItems.c((Object) minimalHours);
        }

        private void saveValues() {
            DebugFlags.setFpsCounterVisible(((SwitchPreferenceCompat)a("fps_counter")).b());
            DebugFlags.setDebugPanelVisible(((SwitchPreferenceCompat)a("debug_panel")).b());
            DebugFlags.Parallax.setPanelVisible(((SwitchPreferenceCompat)a("parallax_panel")).b());
            DebugFlags.setDebugVisibility(((SwitchPreferenceCompat)a("debug_visibility")).b());
            DebugFlags.setDoNotLockLandscapes(((SwitchPreferenceCompat)a("do_not_lock_landscapes")).b());
            ListPreference pref = (ListPreference)a("minimal_hours_to_fill_screen");
            if (pref != null) {
                String minimalHoursValue = pref.p();
                if (minimalHoursValue != null) {
                    // Values come only from the numeric entries above, so parseInt receives digit
                    // strings.
                    DebugFlags.setMinimalHoursToFillScreen(Integer.parseInt(minimalHoursValue));
                }
            }

            AppSettings.getEditor().apply();
            AppSettings.getEditor().apply();
        }
    }

}
