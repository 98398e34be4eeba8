/*
 * Shows the weather provider choices for one location. Two rows summarize the current-weather and
 * forecast providers, and each row opens its editor for a result. The settings are loaded once in
 * initContent, and the title is the location's name. When an editor returns, the rows are rebuilt
 * from the same settings object. An OK result marks this screen's own result as changed.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import yo.app.R;
import yo.host.HostController;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.LocationWeatherSettings;
import yo.lib.android.BaseActivity;
import yo.lib.android.view.PropertyView;
import rs.lib.locale.Localizer;

public class LocationWeatherSettingsActivity extends BaseActivity {
    /**
     * Set only in initContent. Both row setup methods read their summaries from it.
     */
    private LocationWeatherSettings weatherSettings;

    public LocationWeatherSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_weather_settings_activity);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(myToolbar);
        // Tapping toolbar navigation acts like the back button.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationWeatherSettingsActivity.this.onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        weatherSettings = new LocationWeatherSettings();
        weatherSettings.load();
        setTitle(weatherSettings.getLocationInfo().getName());
        setupCurrentProvider();
        setupForecastProvider();
    }

    /**
     * Request code 1 is the current-weather editor and 2 is the forecast editor; both rows are
     * refreshed from the settings loaded in initContent, which read the location's info. A
     * provider chosen there is this screen's result: the location changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isReady()) return;
        // The starting intent's extras are copied into the result, so the caller gets them back
        // along with the changed flag. setResult runs only on OK, so a later cancelled editor does
        // not clear an earlier change.
        if (resultCode == RESULT_OK) setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("extra_location_changed", true));
        // Code 1 rebuilds both rows and code 2 only the forecast row. Any other code goes to the
        // base class.
        if (requestCode == 1) {
            setupCurrentProvider();
            setupForecastProvider();
        }
        else if (requestCode == 2) {
            setupForecastProvider();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call overwrites the title, summary and click listener, so rerunning it after an editor
     * returns does not add a second listener.
     */
    private void setupCurrentProvider() {
        PropertyView propertyView = findViewById(R.id.current_provider_property);
        propertyView.setTitle(Localizer.localize("Current weather"));
        propertyView.setSummary(weatherSettings.getCurrentProviderSummary());
        propertyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LocationWeatherSettingsActivity.this, CurrentWeatherLocationSettingsActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void setupForecastProvider() {
        PropertyView propertyView = findViewById(R.id.forecast_provider_property);
        propertyView.setTitle(Localizer.localize("Weather forecast"));
        propertyView.setSummary(weatherSettings.getForecastProviderSummary());
        propertyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LocationWeatherSettingsActivity.this, ForecastWeatherLocationSettingsActivity.class);
                startActivityForResult(intent, 2);
            }
        });

    }

}
