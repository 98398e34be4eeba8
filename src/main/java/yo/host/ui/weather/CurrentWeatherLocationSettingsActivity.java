/*
 * Shows a single-choice list of the ids from LocationWeatherSettings.getProviderIds and checks the
 * one the location holds for the request that getRequestId names. A tap stores the tapped id
 * through setProviderId. The forecast screen reuses all of this by overriding getRequestId only.
 * LocationWeatherSettings.locationId must be set before the screen opens, because load resolves
 * it.
 */
package yo.host.ui.weather;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import rs.lib.locale.Localizer;
import yo.host.HostController;
import yo.lib.android.BaseActivity;

/**
 * Chooses the current weather provider of the location of LocationWeatherSettings; a choice is
 * stored and the screen finishes with RESULT_OK.
 */
public class CurrentWeatherLocationSettingsActivity extends BaseActivity {

    public CurrentWeatherLocationSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor);
    }

    /**
     * Subclasses override this; the value picks both the title and the server-info field that is
     * read and written.
     */
    protected String getRequestId() {
        return "current";
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(Localizer.localize("current".equals(getRequestId()) ? "Current weather" : "Weather forecast"));
        final LocationWeatherSettings settings = new LocationWeatherSettings();
        settings.load();
        final String[] ids = LocationWeatherSettings.getProviderIds();
        String[] names = new String[ids.length];
        int checked = 0;
        for (int i = 0; i < ids.length; i++) {
            names[i] = LocationWeatherSettings.formatProvider(ids[i]);
            // Starting at index 1 keeps ids[0] from being dereferenced, since it is null when no
            // default provider is set. A null or unknown stored id leaves row 0 checked, and a
            // stored "yrno" checks row 2.
            if (i > 0 && ids[i].equals(settings.getProviderId(getRequestId()))) checked = i;
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        list.setItemChecked(checked, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 stores ids[0], which is the default provider's id or null.
                settings.setProviderId(getRequestId(), ids[position]);
                // RESULT_OK tells the opener that a choice was stored.
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }
}
