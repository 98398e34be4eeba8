package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.NetworkChecker;
import rs.lib.locale.Localizer;
import yo.lib.android.BaseActivity;

/**
 * Has no content of its own; the title is set by the fragment in onStart.
 */
public class NotificationSettingsActivity extends BaseActivity {

    public NotificationSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
    }

    @Override
    protected androidx.g.a.d_2 createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    public static class NotificationSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle bundle) {
            b(R.xml.notification_settings);
            PreferenceScreen root = (PreferenceScreen)a("root");

            a("show").d((CharSequence) Localizer.translate("Ongoing notification"));

            Preference preference;
            preference = a("show_forecast");
            preference.d((CharSequence) Localizer.translate("Weather forecast"));
            // In the free version the forecast option shows an upsell summary but stays present.
            if (HostController.getInstance().getModel().getHostState().isFreeVersion()) {
                preference.c(Localizer.translate("Available in Full Version"));
            }

            preference = a("show_on_lock_screen");
            preference.d((CharSequence) Localizer.translate("Show on Lock Screen"));
            // Below API 21 the lock screen option is removed, so later lookups of this key return
            // null; that is why loadValues and saveValues check for null.
            if (Build.VERSION.SDK_INT < 21) {
                root.d(preference);
            }

            preference = a("show_temperature_in_status_bar");
            preference.d((CharSequence) Localizer.translate("Temperature in Status Bar"));
            preference.c(Localizer.translate("Show temperature for \"Home\" location"));
            // The status bar temperature option exists only on API 16 through 25; it is removed
            // from its own parent elsewhere.
            if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 26) {
                preference.P().d(preference);
            }

            a("warnings").d((CharSequence) Localizer.translate("Warnings"));
            preference = a("umbrella");
            preference.d((CharSequence) Localizer.translate("Umbrella reminder"));
            preference.c(Localizer.translate("Rain warning in the morning"));

            preference = a("enable_landscape_notification");
            preference.d((CharSequence) Localizer.translate("New landscapes added"));

            a("view").d((CharSequence) Localizer.translate("View"));

            setupThemePreference();
        }

        /**
         * Entries are set here, but the entry values come from the XML; the "default" summary is
         * replaced by the stored theme in loadValues.
         */
        private void setupThemePreference() {
            ListPreference preference = (ListPreference)a("theme");
            preference.d((CharSequence) Localizer.translate("Theme"));
            CharSequence[] entries = themeEntries();
            preference.a(entries);
            preference.a(Localizer.translate("Theme"));
            Object entryValue = "default";
            preference.c(entryValue);
        }

        private CharSequence[] themeEntries() {
            return new CharSequence[]{Localizer.translate("Default"), Localizer.translate("Day"), Localizer.translate("Night")};
        }

        @Override
        public void onStart() {
            super.onStart();
            getActivity().setTitle(Localizer.translate("Notifications"));
            loadValues();
        }

        @Override
        public void onPause() {
            saveValues();
            super.onPause();
        }

        /**
         * Handles theme list changes: the summary is updated to the new entry and the value is
         * saved at once, without waiting for onPause.
         */
        @Override
        public boolean a(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.b((String) newValue);
                CharSequence entryValue = listPreference.q();
                listPreference.c(entryValue);
                saveValues();
            }
            return true;
        }

        /**
         * Registers this fragment as the listener for every switch, and the theme list change
         * listener, on each onStart.
         */
        private void loadValues() {
            SwitchPreferenceCompat showStatusBar = (SwitchPreferenceCompat)a("show");
            boolean showEnabled = NetworkChecker.isOngoingNotification();
            showStatusBar.f(showEnabled);
            showStatusBar.a((Preference.d_2) this);
            // Sub-options follow the master "show" switch from the moment the screen opens.
            setSubOptionsEnabled(showEnabled);

            SwitchPreferenceCompat onLockScreen = (SwitchPreferenceCompat)a("show_on_lock_screen");
            if (onLockScreen != null) {
                onLockScreen.f(NetworkChecker.isShowOnLockScreen());
                onLockScreen.a((Preference.d_2) this);
            }

            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) a("show_temperature_in_status_bar");
            if (preference != null) {
                preference.f(NetworkChecker.isTemperatureInStatusBar());
                preference.a((Preference.d_2) this);
            }

            preference = (SwitchPreferenceCompat)a("show_forecast");
            if (preference != null) {
                preference.f(NetworkChecker.isForecastVisible());
                preference.a((Preference.d_2) this);
            }

            preference = (SwitchPreferenceCompat)a("umbrella");
            if (preference != null) {
                preference.f(NetworkChecker.isUmbrellaReminder());
                preference.a((Preference.d_2) this);
            }

            ListPreference themePref = (ListPreference)a("theme");
            if (themePref != null) {
                themePref.b(NetworkChecker.getTheme());
                themePref.a((Preference.c_2) this);
                CharSequence selectedValue = themePref.q();
                themePref.c(selectedValue);
            }

            preference = (SwitchPreferenceCompat)a("enable_landscape_notification");
            if (preference != null) {
                preference.f(NetworkChecker.isLandscapeNotification());
                preference.a((Preference.d_2) this);
            }
        }

        private void saveValues() {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat)a("show");
            NetworkChecker.setOngoingNotification(preference.b());

            preference = (SwitchPreferenceCompat)a("show_on_lock_screen");
            if (preference != null) {
                NetworkChecker.setShowOnLockScreen(preference.b());
            }

            preference = (SwitchPreferenceCompat)a("umbrella");
            if (preference != null) {
                NetworkChecker.setUmbrellaReminder(preference.b());
            }

            preference = (SwitchPreferenceCompat)a("show_temperature_in_status_bar");
            if (preference != null) {
                NetworkChecker.setTemperatureInStatusBar(preference.b());
            }

            preference = (SwitchPreferenceCompat)a("show_forecast");
            if (preference != null) {
                NetworkChecker.setForecastVisible(preference.b());
            }

            preference = (SwitchPreferenceCompat)a("enable_landscape_notification");
            if (preference != null) {
                NetworkChecker.setLandscapeNotification(preference.b());
            }

            ListPreference themePref = (ListPreference)a("theme");
            if (themePref != null) {
                String value = themePref.p();
                if (value != null) {
                    NetworkChecker.setTheme(value);
                }
            }

            AppSettings.getEditor().apply();
        }

        /**
         * Any switch click saves everything at once. Toggling "show" also enables or disables the
         * dependent options.
         */
        @Override
        public boolean a(Preference preference) {
            String key = preference.C();
            if ("show".equalsIgnoreCase(key)) {
                SwitchPreferenceCompat p = (SwitchPreferenceCompat)preference;
                setSubOptionsEnabled(p.b());
            }
            saveValues();
            return true;
        }

        /**
         * Keys that were removed on unsupported API levels are skipped by the null check.
         */
        private void setSubOptionsEnabled(boolean newIsChecked) {
            String[] optionList = new String[]{
                    "show_on_lock_screen",
                    "show_forecast",
                    "show_temperature_in_status_bar"
            };
            for(String optionKey : optionList) {
                Preference pref = a(optionKey);
                if (pref != null) pref.a(newIsChecked);
            }
        }

    }
}
