/*
 * Hosts the notification options as a preference fragment. createPreferences localizes the titles,
 * removes items the running Android version cannot use, and prepares the theme list. onStart sets
 * the title, copies NotificationSettings into the controls and registers the listeners. Every
 * switch click and every theme change saves all values at once and applies the settings, and
 * onPause saves them again. The ongoing-notification switch gates three sub-options, which are
 * enabled only while it is on.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.NotificationSettings;
import rs.lib.locale.Localizer;
import yo.lib.android.BaseActivity;

public class NotificationSettingsActivity extends BaseActivity {

    public NotificationSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    public static class NotificationSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle bundle) {
            addPreferencesFromResource(R.xml.notification_settings);
            // The root screen is needed below to remove the lock-screen item.
            PreferenceScreen root = findPreference("root");

            findPreference("show").setTitle(Localizer.localize("Ongoing notification"));

            Preference preference;
            preference = findPreference("show_forecast");
            preference.setTitle(Localizer.localize("Weather forecast"));
            // The free version only gets a summary note here. The switch itself is not disabled.
            if (HostController.getInstance().getModel().getHostState().isFreeVersion()) {
                preference.setSummary(Localizer.localize("Available in Full Version"));
            }

            preference = findPreference("show_on_lock_screen");
            preference.setTitle(Localizer.localize("Show on Lock Screen"));
            // The lock-screen option is removed below API 21, so later lookups of its key return
            // null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(preference);
            }

            preference = findPreference("show_temperature_in_status_bar");
            preference.setTitle(Localizer.localize("Temperature in Status Bar"));
            preference.setSummary(Localizer.localize("Show temperature for \"Home\" location"));
            // The status-bar temperature is kept only from API 16 through 25. Because it is
            // removed from its own parent, this works even if it sits inside a group rather than
            // the root.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                preference.getParent().removePreference(preference);
            }

            findPreference("warnings").setTitle(Localizer.localize("Warnings"));
            preference = findPreference("umbrella");
            preference.setTitle(Localizer.localize("Umbrella reminder"));
            preference.setSummary(Localizer.localize("Rain warning in the morning"));

            preference = findPreference("enable_landscape_notification");
            preference.setTitle(Localizer.localize("New landscapes added"));

            findPreference("view").setTitle(Localizer.localize("View"));

            setupThemePreference();
        }

        private void setupThemePreference() {
            ListPreference preference = findPreference("theme");
            preference.setTitle(Localizer.localize("Theme"));
            CharSequence[] entries = themeEntries();
            // Only the labels are set here. ListPreference pairs them by position with the entry
            // values from the resource: Default, Day, Night.
            preference.setEntries(entries);
            preference.setDialogTitle(Localizer.localize("Theme"));
            preference.setDefaultValue("default");
        }

        private CharSequence[] themeEntries() {
            return new CharSequence[]{Localizer.localize("Default"), Localizer.localize("Day"), Localizer.localize("Night")};
        }

        @Override
        public void onStart() {
            super.onStart();
            // The title is set on each start rather than in the activity's initContent.
            getActivity().setTitle(Localizer.localize("Notifications"));
            loadValues();
        }

        @Override
        public void onPause() {
            saveValues();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the theme list registers this listener. The new value is set before saveValues
            // runs so that the save reads the new choice, and the summary shows its label; picking
            // Night, for example, shows Night.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setValue((String) newValue);
                CharSequence entryValue = listPreference.getEntry();
                listPreference.setSummary(entryValue);
                saveValues();
            }
            return true;
        }

        private void loadValues() {
            SwitchPreferenceCompat showNotification = findPreference("show");
            boolean showEnabled = NotificationSettings.isOngoingNotification();
            showNotification.setChecked(showEnabled);
            // Listeners are registered again on every start, and each registration replaces the
            // previous one.
            showNotification.setOnPreferenceClickListener(this);
            // The sub-options follow the stored state of the main switch when the screen opens.
            setSubOptionsEnabled(showEnabled);

            SwitchPreferenceCompat onLockScreen = findPreference("show_on_lock_screen");
            if (onLockScreen != null) {
                onLockScreen.setChecked(NotificationSettings.isShowOnLockScreen());
                onLockScreen.setOnPreferenceClickListener(this);
            }

            // This can be null on versions where the item was removed in createPreferences.
            SwitchPreferenceCompat preference = findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                preference.setChecked(NotificationSettings.isTemperatureInStatusBar());
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference("show_forecast");
            if (preference != null) {
                preference.setChecked(NotificationSettings.isForecastVisible());
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference("umbrella");
            if (preference != null) {
                preference.setChecked(NotificationSettings.isUmbrellaReminder());
                preference.setOnPreferenceClickListener(this);
            }

            ListPreference themePref = findPreference("theme");
            if (themePref != null) {
                themePref.setValue(NotificationSettings.getTheme());
                themePref.setOnPreferenceChangeListener(this);
                CharSequence selectedValue = themePref.getEntry();
                // If the stored theme is not among the entry values, getEntry is null and no
                // summary is shown.
                themePref.setSummary(selectedValue);
            }

            preference = findPreference("enable_landscape_notification");
            if (preference != null) {
                preference.setChecked(NotificationSettings.isLandscapeNotification());
                preference.setOnPreferenceClickListener(this);
            }
        }

        private void saveValues() {
            // Every control is written, not just the one that changed. Only show is read without a
            // null check.
            SwitchPreferenceCompat preference = findPreference("show");
            NotificationSettings.setOngoingNotification(preference.isChecked());

            preference = findPreference("show_on_lock_screen");
            if (preference != null) {
                NotificationSettings.setShowOnLockScreen(preference.isChecked());
            }

            preference = findPreference("umbrella");
            if (preference != null) {
                NotificationSettings.setUmbrellaReminder(preference.isChecked());
            }

            preference = findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                NotificationSettings.setTemperatureInStatusBar(preference.isChecked());
            }

            preference = findPreference("show_forecast");
            if (preference != null) {
                NotificationSettings.setForecastVisible(preference.isChecked());
            }

            preference = findPreference("enable_landscape_notification");
            if (preference != null) {
                NotificationSettings.setLandscapeNotification(preference.isChecked());
            }

            ListPreference themePref = findPreference("theme");
            if (themePref != null) {
                String value = themePref.getValue();
                // A null value, meaning nothing is selected, leaves the stored theme unchanged.
                if (value != null) {
                    NotificationSettings.setTheme(value);
                }
            }

            AppSettings.getCurrent().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("show".equalsIgnoreCase(key)) {
                SwitchPreferenceCompat p = (SwitchPreferenceCompat)preference;
                setSubOptionsEnabled(p.isChecked());
            }
            saveValues();
            return true;
        }

        /**
         * The umbrella and landscape switches are not in this list, so they stay enabled whatever
         * the main switch says.
         */
        private void setSubOptionsEnabled(boolean enabled) {
            String[] optionList = new String[]{
                    "show_on_lock_screen",
                    "show_forecast",
                    "show_temperature_in_status_bar"
            };
            for(String optionKey : optionList) {
                Preference pref = findPreference(optionKey);
                if (pref != null) pref.setEnabled(enabled);
            }
        }

    }
}
