package yo.widget.forecast;

/**
 * The settings of a forecast widget. The clock widget's embedded forecast has none; the forecast
 * part only hands them on.
 */
public class ForecastSettings {
}
