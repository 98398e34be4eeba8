package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The base of the options screens' fragments. The preferences are made in createPreferences (when
 * the fragment creates its preferences) or in onPrepare with loadPreferences (right after); the
 * fragment listens to the clicks and changes of the preferences it registers itself with.
 */
public abstract class BaseOptionsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already called onCreatePreferences, so the preferences made in
        // createPreferences exist when onPrepare runs.
        onPrepare(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        createPreferences(savedInstanceState);
    }

    protected void createPreferences(Bundle savedInstanceState) {
    }

    protected void onPrepare(Bundle savedInstanceState) {
    }

    protected void loadPreferences(int xmlRes) {
        addPreferencesFromResource(xmlRes);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // false leaves the click unconsumed, so the preference's own click handling still runs.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // true lets the preference store the new value; false would drop the change.
        return true;
    }
}
