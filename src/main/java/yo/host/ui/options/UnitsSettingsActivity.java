package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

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
import yo.lib.android.BaseActivity;

/**
 * Units screen: choose a predefined unit system or edit individual units, which switches the
 * selection to the custom system.
 */
public class UnitsSettingsActivity extends BaseActivity {

    public UnitsSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("Units"));
    }

    @Override
    protected androidx.g.a.d_2 createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static class UnitsSettingsFragment extends BasePreferenceFragment {

        /**
         * Id of the chosen system; it is only committed as current in saveUnits on pause.
         */
        private String selectedUnit;

        @Override
        protected void createPreferences(Bundle savedInstanceState) {
            b(R.xml.units_settings);
            Preference preference = a((CharSequence)"unit_system");
            String title = Localizer.localize("Unit system:");
            // Drops a trailing colon and anything after it from the localized label, so "Unit
            // system:" becomes "Unit system".
            int index = title.lastIndexOf(":");
            if (index != -1) {
                title = title.substring(0, index);
            }
            title = title.trim();
            preference.d((CharSequence)title);
            UnitSystem unitSystem = UnitSystemManager.getInstance().getCurrentSystem();
            selectedUnit = unitSystem.getId();
            preference.c(Localizer.localize(unitSystem.getDisplayName()));

            preference.a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    showUnitsDialog();
                    // Returning false leaves the default click handling in place after the dialog
                    // is shown.
                    return false;
                }
            });
            
            populateAspects();
        }

        private void showUnitsDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(getUnitNames(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dialog rows come from getUnitNames in the same order as unitSystems, so the
                    // index maps straight to a system id.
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
            updateUnitPreferences(UnitSystemManager.getInstance().getCurrentSystem());
        }

        @Override
        public void onPause() {
            // Saved before the superclass pause so the chosen system is committed while leaving.
            saveUnits();
            super.onPause();
        }

        private void selectUnitSystem(String systemId) {
            selectedUnit = systemId;
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem(systemId);
            updateUnitPreferences(unitSystem);
        }

        @Override
        public boolean a(Preference preference, Object newValue) {
            String key = preference.C();
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem("custom");
            // On the first individual edit after choosing a predefined system, all current widget
            // values are copied into the custom system so the other aspects stay as they were.
            if (!Require.equal((Object) selectedUnit, (Object) "custom")) {
                applyCustomUnits();
                a((CharSequence)"unit_system").c(Localizer.localize(unitSystem.getDisplayName()));
            }
            selectedUnit = "custom";
            ListPreference listPreference = (ListPreference)preference;
            CharSequence[] values = listPreference.n();
            // Looks up the display text for the new value; a value not in the list gives -1 and
            // the array access throws.
            int valueIndex = ArrayUtils.indexOf(values, newValue);
            CharSequence[] entries = listPreference.m();
            preference.c(entries[valueIndex]);
            // Pressure level is stored through its own setter rather than as a unit.
            if ("pressure_level".equals(key)) {
                unitSystem.setPressureLevel((String) newValue);
            } else {
                unitSystem.setUnit(key, (String) newValue);
            }
            return true;
        }

        private void applyCustomUnits() {
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem("custom");
            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                // Pressure level is skipped in the loop because its preference uses the key
                // "pressure_level", not the aspect id.
                if (!Require.equal("pressureLevel", (Object) aspectId)) {
                    ListPreference preference = (ListPreference)a((CharSequence)aspectId);
                    unitSystem.setUnit(aspectId, preference.p());
                }
            }
            ListPreference preference = (ListPreference)a((CharSequence)"pressure_level");
            unitSystem.setPressureLevel(preference.p());
        }

        private void populateAspects() {
            PreferenceCategory category = (PreferenceCategory)a((CharSequence)"aspects");
            category.d((CharSequence)Localizer.localize("Units"));
            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                ListPreference preference = (ListPreference)category.a(aspectId);
                if (Require.equal((Object) aspectId, (Object) "pressureLevel")) {
                    setupPressurePreference(preference);
                    continue;
                }
                Map<String, Object> unitsMap = UnitRegistry.getInstance().getUnits(aspectId);
                // Ids and marks are built from one key array, so entry j and value j always
                // describe the same unit.
                String[] unitIds = new String[unitsMap.size()];
                unitsMap.keySet().toArray(unitIds);
                String[] unitMarks = new String[unitsMap.size()];
                for (int j = 0; j < unitIds.length; j++) {
                    unitMarks[j] = UnitSymbols.getSymbol(unitIds[j]);
                }
                preference.a(unitMarks);
                preference.b(unitIds);
                preference.a((Preference.c_2)this);
                preference.d((CharSequence) Localizer.localize(UnitAspects.titles[i]));
            }
        }

        private void saveUnits() {
            UnitSystemManager.getInstance().setCurrentSystem(selectedUnit);
            UnitSystem unitSystem = UnitSystemManager.getInstance().getSystem("custom");
            unitSystem.flush();
        }

        private void updateUnitPreferences(UnitSystem unitSystem) {
            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                ListPreference preference = (ListPreference)a((CharSequence)aspectId);
                if (Require.equal((Object) aspectId, (Object) "pressureLevel")) {
                    continue;
                }
                String unitId = unitSystem.getUnit(aspectId);
                preference.b(unitId);
                int unitIndex = preference.c(unitId);
                // Every unit a system reports must be among the aspect's registry units; a
                // mismatch fails loudly rather than showing a wrong summary.
                if (unitIndex == -1) {
                    throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspectId);
                }
                CharSequence unitMark = preference.m()[unitIndex];
                preference.c((CharSequence) Localizer.localize(unitMark.toString()));
            }
            setPressureLevel(unitSystem.getPressureLevel());
            a((CharSequence)"unit_system").c(Localizer.localize(unitSystem.getDisplayName()));
        }

        private void setupPressurePreference(ListPreference preference) {
            String[] levels = new String[]{"sea","location"};
            String[] levelMarks = new String[] {
                    Localizer.localize("Sea level"),
                    Localizer.localize("Location level")
            };
            preference.a(levelMarks);
            preference.b(levels);
            preference.a((Preference.c_2)this);
            // Re-keys the preference to "pressure_level"; later lookups of that aspect must use
            // this key.
            preference.d("pressure_level");
            preference.d((CharSequence) Localizer.localize(Localizer.localize("Display pressure for")));
        }

        private void setPressureLevel(String level) {
            ListPreference preference = (ListPreference)a((CharSequence)"pressure_level");
            preference.b(level);
            // Any level other than "sea" is shown as location level.
            String mark = Localizer.localize("sea".equals(level) ? "Sea level" : "Location level");
            preference.c((CharSequence)mark);
        }
    }
    
    /**
     * Order of this array fixes the order of rows in the unit-system dialog; "custom" is not
     * offered and is reached only by editing a unit.
     */
    private static final String[] unitSystems = new String[]{
            "us",
            "metric",
            "uk",
            "finland",
            "russia"
    };
    
    private static String[] getUnitNames()
    {
        String[]  result = new String[unitSystems.length];
        for (int i = 0; i < unitSystems.length; i++) {
            String systemId = unitSystems[i];
            UnitSystem system = UnitSystemManager.getInstance().getSystem(systemId);
            result[i] = Localizer.localize(system.getDisplayName());
        }
        return result;
    }
}
