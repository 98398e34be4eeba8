package yo.host.ui.weather;

/**
 * Chooses the forecast provider of the location of LocationWeatherSettings.
 */
public class ForecastWeatherLocationSettingsActivity extends CurrentWeatherLocationSettingsActivity {

    @Override
    protected String getRequestId() {
        // Selects the forecast provider and the "Weather forecast" title.
        return "forecast";
    }
}
