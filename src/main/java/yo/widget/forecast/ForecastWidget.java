package yo.widget.forecast;

/**
 * A forecast widget that a forecast part belongs to. The clock widget's embedded forecast has
 * none; the forecast part keeps it.
 */
public class ForecastWidget {
}
