/*
 * Builds the default-provider options screen. The activity only sets its title and returns the
 * fragment, and BaseActivity gets the host's background executor and the platform content id. The
 * fragment fills the "provider" list from the "default" pseudo-value plus WeatherProviders.IDS and
 * preselects WeatherManager's current value. On a change it updates the list and its summary,
 * passes the choice to WeatherManager (with "default" mapped to null) and then invalidates and
 * applies AppSettings.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import rs.lib.locale.Localizer;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.ui.weather.WeatherProviders;
import yo.lib.android.BaseActivity;
import yo.lib.model.weather.WeatherManager;

/**
 * The default weather provider for all locations: the provider the server chooses ("default") or
 * one of WeatherProviders. A choice goes to WeatherManager, whose onProviderChange reloads the
 * forecasts, and is saved with the options.
 */
public class WeatherSettingsActivity extends BaseActivity {

    public WeatherSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Weather"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new WeatherSettingsFragment();
    }

    public static class WeatherSettingsFragment extends BaseOptionsFragment {

        @Override
        protected void createPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.weather_settings);
            ListPreference preference = findPreference("provider");
            // One slot more than the provider ids, because index 0 holds the "default"
            // pseudo-value; with the three ids shown the list has four rows.
            String[] values = new String[WeatherProviders.IDS.length + 1];
            String[] entries = new String[values.length];
            values[0] = "default";
            entries[0] = Localizer.localize("Default");
            for (int i = 0; i < WeatherProviders.IDS.length; i++) {
                values[i + 1] = WeatherProviders.IDS[i];
                // Only the "default" label is localized; provider rows show their raw ids.
                entries[i + 1] = WeatherProviders.IDS[i];
            }
            preference.setTitle(Localizer.localize("Weather provider"));
            preference.setEntries(entries);
            preference.setEntryValues(values);
            String id = WeatherManager.geti().getDefaultProviderId();
            // A null stored id means the server chooses, so it maps to "default" and the list then
            // has a matching value to check.
            preference.setValue(id == null ? "default" : id);
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference list = (ListPreference) preference;
            // The value is set here so that getEntry on the next line already gives the new label;
            // returning true lets the preference accept the value as well.
            list.setValue((String) newValue);
            list.setSummary(list.getEntry());
            // The reverse of the mapping above: choosing "default" stores null in WeatherManager.
            WeatherManager.geti().setDefaultProviderId("default".equals(newValue) ? null : (String) newValue);
            // The settings are marked changed before apply, so that apply has the new provider to
            // save.
            AppSettings.getCurrent().invalidate();
            AppSettings.getCurrent().apply();
            return true;
        }
    }
}
