package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.RemoteConfig;
import yo.host.HostController;
import yo.host.model.LocationInfo2;
import yo.host.model.prefs.AppPrefs;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.DebugFlags;
import yo.lib.android.BaseActivity;
import rs.lib.locale.Localizer;

/**
 * Hosts the advanced settings fragment in android.R.id.content.
 */
public class AdvancedActivity extends BaseActivity {

    public AdvancedActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.translate("Advanced"));
    }

    @Override
    protected androidx.g.a.d_2 createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle bundle) {
            b(R.xml.advanced_settings);
            PreferenceScreen root = (PreferenceScreen)a("root");
            Preference fun = a("fun");
            fun.d((CharSequence) Localizer.translate("I want to have fun"));
            fun.c(Localizer.translate("Enable surprises"));
            a("exit_confirmation").d((CharSequence) Localizer.translate("Exit confirmation"));
            a("advertising").d((CharSequence) Localizer.translate("Advertising"));
            a("send_report").d((CharSequence) Localizer.translate("Send report"));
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

        /**
         * Runs on every onStart, so switches show the stored values again after returning to this
         * screen.
         */
        private void loadValues() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat)a("fun");
            fun.f(AppPrefs.isFunEnabled());

            SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat)a("exit_confirmation");
            exitConfirmation.f(AppPrefs.isExitConfirmationEnabled());
            LocationInfo2 info = HostController.getInstance().getModel().getHostState();
            // Exit confirmation can be changed only in the free version; for other versions the
            // switch is disabled.
            if (!info.isFreeVersion()) {
                exitConfirmation.b(false);
            }
            Preference advertising = a("advertising");
            RemoteConfig config = HostController.getInstance().getRemoteConfig();
            // The advertising item is active only when both the free version and the
            // "support_gdpr" config flag hold; otherwise it is disabled and gets no click
            // listener.
            boolean supportGDPR = info.isFreeVersion() && config.getBoolean("support_gdpr");
            if (supportGDPR) {
                advertising.a((Preference.d_2) this);
            }
            else {
                advertising.b(false);
            }

            SwitchPreferenceCompat todayVisible = (SwitchPreferenceCompat)a("tomorrow_visible");
            todayVisible.f(DebugFlags.isTomorrowVisible());
            // Always enabled here, unlike the debug-only switch on the debug screen.
            todayVisible.b(true);

            Preference preference1 = a("send_report");
            if (preference1 != null) {
                preference1.a((Preference.d_2) this);
            }
        }

        /**
         * Called from onPause, so changes are saved whenever the screen leaves the foreground. One
         * apply commits every setter above together.
         */
        private void saveValues() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat)a("fun");
            AppPrefs.setFunEnabled(fun.b());

            SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat)a("exit_confirmation");
            AppPrefs.setExitConfirmationEnabled(exitConfirmation.b());

            SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat)a("tomorrow_visible");
            DebugFlags.setTomorrowVisible(tomorrowVisible.b());

            AppSettings.getEditor().apply();
        }

        /**
         * Click handler: for report and advertising, the chosen action is returned to the caller
         * as a result code (5 or 8) and the screen closes.
         */
        @Override
        public boolean a(Preference preference) {
            String key = preference.C();
            if ("send_report".equalsIgnoreCase(key)) {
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

        /**
         * Accepts every change without checking it; values are saved in onPause.
         */
        @Override
        public boolean a(Preference preference, Object newValue) {
            return true;
        }
    }
}
