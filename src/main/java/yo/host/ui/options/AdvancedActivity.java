/*
 * Hosts the advanced options as a preference fragment placed in the activity's content view. The
 * fragment replaces the XML titles with localized ones when it is created. On each onStart it
 * copies the stored values into the switches, and on each onPause it writes them back and applies
 * the settings. Two action items store nothing: clicking one sets result code 5 (send report) or 8
 * (advertising) and finishes the activity.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.RemoteConfig;
import yo.host.HostController;
import yo.host.model.HostState;
import yo.host.model.prefs.AppPrefs;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.DebugFlags;
import yo.lib.android.BaseActivity;
import rs.lib.locale.Localizer;

public class AdvancedActivity extends BaseActivity {

    public AdvancedActivity() {
        // The fragment returned by createFragment is shown in the content view id passed here.
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle bundle) {
            addPreferencesFromResource(R.xml.advanced_settings);
            // findPreference returns null for a key the resource lacks, so every key used here
            // must exist in advanced_settings.
            Preference fun = findPreference("fun");
            fun.setTitle(Localizer.localize("I want to have fun"));
            fun.setSummary(Localizer.localize("Enable surprises"));
            findPreference("exit_confirmation").setTitle(Localizer.localize("Exit confirmation"));
            findPreference("advertising").setTitle(Localizer.localize("Advertising"));
            findPreference("send_report").setTitle(Localizer.localize("Send report"));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Loading in onStart refreshes the switches each time the screen becomes visible
            // again, not only on first creation.
            loadValues();
        }

        @Override
        public void onPause() {
            // The screen has no save button. Values are written whenever it leaves the foreground.
            saveValues();
            super.onPause();
        }

        private void loadValues() {
            SwitchPreferenceCompat fun = findPreference("fun");
            fun.setChecked(AppPrefs.isFunEnabled());

            SwitchPreferenceCompat exitConfirmation = findPreference("exit_confirmation");
            exitConfirmation.setChecked(AppPrefs.isExitConfirmationEnabled());
            HostState info = HostController.getInstance().getModel().getHostState();
            // Exit confirmation can be changed only in the free version; for other versions the
            // switch is hidden.
            if (!info.isFreeVersion()) {
                exitConfirmation.setVisible(false);
            }
            Preference advertising = findPreference("advertising");
            RemoteConfig config = HostController.getInstance().getRemoteConfig();
            // The advertising item is active only when both the free version and the
            // "support_gdpr" config flag hold; otherwise it is hidden and gets no click
            // listener.
            boolean supportGDPR = info.isFreeVersion() && config.getBoolean("support_gdpr");
            if (supportGDPR) {
                advertising.setOnPreferenceClickListener(this);
            }
            else {
                advertising.setVisible(false);
            }

            SwitchPreferenceCompat tomorrowVisible = findPreference("tomorrow_visible");
            tomorrowVisible.setChecked(DebugFlags.isTomorrowVisible());
            // Always shown here, unlike the debug-only switch on the debug screen.
            tomorrowVisible.setVisible(true);

            Preference sendReport = findPreference("send_report");
            if (sendReport != null) {
                sendReport.setOnPreferenceClickListener(this);
            }
        }

        private void saveValues() {
            SwitchPreferenceCompat fun = findPreference("fun");
            AppPrefs.setFunEnabled(fun.isChecked());

            SwitchPreferenceCompat exitConfirmation = findPreference("exit_confirmation");
            AppPrefs.setExitConfirmationEnabled(exitConfirmation.isChecked());

            SwitchPreferenceCompat tomorrowVisible = findPreference("tomorrow_visible");
            DebugFlags.setTomorrowVisible(tomorrowVisible.isChecked());

            // A single apply follows all three setters, so the changes are committed together.
            AppSettings.getCurrent().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are compared without regard to case. Returning false lets any other click pass
            // through unhandled.
            String key = preference.getKey();
            if ("send_report".equalsIgnoreCase(key)) {
               // The caller can tell the two actions apart only by this result code: 5 here, 8 for
               // advertising.
               getActivity().setResult(5);
               getActivity().finish();
               return true;
            }

            if ("advertising".equalsIgnoreCase(key)) {
                getActivity().setResult(8);
                getActivity().finish();
                return true;
            }

            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every change is accepted. Values are stored in onPause, not here.
            return true;
        }
    }
}
