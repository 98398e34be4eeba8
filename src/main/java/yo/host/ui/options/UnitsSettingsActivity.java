/*
 * Lets the user choose a predefined unit system from a dialog, or edit single units, which
 * switches the choice to the "custom" system. The fragment builds one list preference per aspect
 * id in UnitAspects, with the pressure-level aspect rebuilt as a sea/location choice under the key
 * "pressure_level". onStart fills the lists from the current system; a dialog pick or a unit edit
 * only changes selectedSystemId and the lists, and nothing is stored until onPause makes the
 * selected system current, flushes the custom system and applies the settings.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitAspects;
import rs.lib.unit.UnitSymbols;
import rs.lib.unit.UnitRegistry;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystemManager;
import rs.lib.util.Require;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.lib.android.BaseActivity;

public class UnitsSettingsActivity extends BaseActivity {

    public UnitsSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Units"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static class UnitsSettingsFragment extends BaseOptionsFragment {

        private String selectedSystemId;

        @Override
        protected void createPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.units_settings);
            Preference preference = findPreference("unit_system");
            String title = Localizer.localize("Unit system:");
            // A trailing colon is cut and spaces trimmed, so "Unit system:" becomes "Unit system";
            // text without a colon is only trimmed.
            int index = title.lastIndexOf(":");
            if (index != -1) {
                title = title.substring(0, index);
            }
            title = title.trim();
            preference.setTitle(title);
            UnitSystem unitSystem = UnitSystemManager.getInstance().getCurrentSystem();
            // The selection starts as the current system and changes only through the dialog or a
            // unit edit.
            selectedSystemId = unitSystem.getId();
            preference.setSummary(Localizer.localize(unitSystem.getDisplayName()));

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showUnitSystemDialog();
                    return false;
                }
            });
            
            populateAspects();
        }

        private void showUnitSystemDialog() {
            // The dialog offers only the fixed systems in unitSystems; "custom" is reached only by
            // editing a single unit.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(getUnitSystemNames(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dialog rows come from getUnitSystemNames in the same order as unitSystems, so
                    // the index maps straight to a system id.
                    String unitId = unitSystems[which];
                    selectUnitSystem(unitId);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on every start, so the lists always show the current system, not a selection
            // left unsaved.
            updateUnitPreferences(UnitSystemManager.getInstance().getCurrentSystem());
        }

        @Override
        public void onPause() {
            // Saving happens before super.onPause, whenever the screen loses the foreground.
            saveUnits();
            super.onPause();
        }

        private void selectUnitSystem(String systemId) {
            // Only the lists and the summary change here; the choice is stored by saveUnits in
            // onPause.
            selectedSystemId = systemId;
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem(systemId);
            updateUnitPreferences(unitSystem);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // On the first edit while a predefined system is selected, every list's current value
            // is copied into "custom", so custom starts as the displayed system. The listener runs
            // before the list stores newValue, so the copy holds the old unit for this key, which
            // setUnit or setPressureLevel then replaces with the new one.
            String key = preference.getKey();
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem("custom");
            if (!Require.equal(selectedSystemId, "custom")) {
                applyCustomUnits();
                findPreference("unit_system").setSummary(Localizer.localize(unitSystem.getDisplayName()));
            }
            selectedSystemId = "custom";
            ListPreference listPreference = (ListPreference)preference;
            CharSequence[] values = listPreference.getEntryValues();
            int valueIndex = ArrayUtils.indexOf(values, newValue);
            CharSequence[] entries = listPreference.getEntries();
            // The summary shows the symbol at the same index as newValue in the entry values.
            preference.setSummary(entries[valueIndex]);
            if ("pressure_level".equals(key)) {
                unitSystem.setPressureLevel((String) newValue);
            } else {
                unitSystem.setUnit(key, (String) newValue);
            }
            return true;
        }

        private void applyCustomUnits() {
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem("custom");
            // The pressure-level aspect is skipped in the loop because its preference was renamed
            // to "pressure_level" in setupPressurePreference; it is copied after the loop instead.
            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                if (!Require.equal("pressureLevel", aspectId)) {
                    ListPreference preference = findPreference(aspectId);
                    unitSystem.setUnit(aspectId, preference.getValue());
                }
            }
            ListPreference preference = findPreference("pressure_level");
            unitSystem.setPressureLevel(preference.getValue());
        }

        private void populateAspects() {
            PreferenceCategory category = findPreference("aspects");
            category.setTitle(Localizer.localize("Units"));
            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                ListPreference preference = category.findPreference(aspectId);
                // The pressure-level aspect gets fixed sea/location choices instead of registry
                // units, and is renamed to "pressure_level" there.
                if (Require.equal(aspectId, "pressureLevel")) {
                    setupPressurePreference(preference);
                    continue;
                }
                Map<String, Object> unitsMap = UnitRegistry.getInstance().getUnits(aspectId);
                // Entries and entry values are filled in the same key order, so the symbol at
                // index j belongs to the unit id at index j; the map's iteration order decides the
                // list order.
                String[] unitIds = new String[unitsMap.size()];
                unitsMap.keySet().toArray(unitIds);
                String[] unitMarks = new String[unitsMap.size()];
                for (int j = 0; j < unitIds.length; j++) {
                    unitMarks[j] = UnitSymbols.getSymbol(unitIds[j]);
                }
                preference.setEntries(unitMarks);
                preference.setEntryValues(unitIds);
                preference.setOnPreferenceChangeListener(this);
                preference.setTitle(Localizer.localize(UnitAspects.titles[i]));
            }
        }

        private void saveUnits() {
            // The selected system becomes current even when nothing changed, and the custom system
            // is flushed each time.
            UnitSystemManager.getInstance().setCurrentSystem(selectedSystemId);
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem("custom");
            unitSystem.flush();
            // the options root saves the chosen system and the custom units
            AppSettings.getCurrent().invalidate();
            AppSettings.getCurrent().apply();
        }

        private void updateUnitPreferences(UnitSystem unitSystem) {
            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                ListPreference preference = findPreference(aspectId);
                // The check sits after findPreference because the renamed pressure preference
                // gives no match under this id; the value is never used.
                if (Require.equal(aspectId, "pressureLevel")) {
                    continue;
                }
                String unitId = unitSystem.getUnit(aspectId);
                preference.setValue(unitId);
                int unitIndex = preference.findIndexOfValue(unitId);
                // Each unit of the system must be one of the registry entries for that aspect;
                // otherwise a RuntimeException naming the unit and aspect stops the update.
                if (unitIndex == -1) {
                    throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspectId);
                }
                CharSequence unitMark = preference.getEntries()[unitIndex];
                preference.setSummary(Localizer.localize(unitMark.toString()));
            }
            setPressureLevel(unitSystem.getPressureLevel());
            findPreference("unit_system").setSummary(Localizer.localize(unitSystem.getDisplayName()));
        }

        private void setupPressurePreference(ListPreference preference) {
            // Stored values and displayed labels are paired by index: "sea" shows "Sea level",
            // "location" shows "Location level".
            String[] levels = new String[]{"sea","location"};
            String[] levelMarks = new String[] {
                    Localizer.localize("Sea level"),
                    Localizer.localize("Location level")
            };
            preference.setEntries(levelMarks);
            preference.setEntryValues(levels);
            preference.setOnPreferenceChangeListener(this);
            // After this rename, onPreferenceChange, applyCustomUnits and setPressureLevel find
            // the preference only as "pressure_level".
            preference.setKey("pressure_level");
            preference.setTitle(Localizer.localize(Localizer.localize("Display pressure for")));
        }

        private void setPressureLevel(String level) {
            ListPreference preference = findPreference("pressure_level");
            preference.setValue(level);
            // Any level other than "sea", null included, is labelled "Location level".
            String mark = Localizer.localize("sea".equals(level) ? "Sea level" : "Location level");
            preference.setSummary(mark);
        }
    }
    
    /**
     * System ids in dialog order; the dialog's click index is looked up in this array.
     */
    private static final String[] unitSystems = new String[]{
            "us",
            "metric",
            "uk",
            "finland",
            "russia"
    };
    
    private static String[] getUnitSystemNames()
    {
        // Names are built in the same order as unitSystems, each the localized display name of the
        // matching system.
        String[]  result = new String[unitSystems.length];
        for (int i = 0; i < unitSystems.length; i++) {
            String systemId = unitSystems[i];
            UnitSystem system = UnitSystemManager.getInstance().getSystem(systemId);
            result[i] = Localizer.localize(system.getDisplayName());
        }
        return result;
    }
}
