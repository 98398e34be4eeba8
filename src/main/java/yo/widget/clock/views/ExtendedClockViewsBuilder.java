package yo.widget.clock.views;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.remote.WidgetViewsBuilder;

/**
 * The clock widget's outer views: the clock's views in "clock_container" and, in the extended
 * layouts, the forecast's views in "forecast_container" over this builder's background (the
 * clock-only layout has none: the clock draws its own). Null views (a location without info)
 * leave their container empty.
 */
public class ExtendedClockViewsBuilder extends WidgetViewsBuilder {
	/**
	 * Either part may be null. A part that is not null is built anew on every build().
	 */
	public WidgetViewsBuilder clockViews;
	public WidgetViewsBuilder forecastViews;

	@Override
	public RemoteViews build() {
		RemoteViews views = createViews();
		// the host may apply the views again to the views it shows: the old parts go first, so
		// the background found is this builder's
		views.removeAllViews(R.id.clock_container);
		// Unlike the clock container, which is always cleared, this one is cleared only when there
		// are forecast views to put in it.
		if (forecastViews != null) views.removeAllViews(R.id.forecast_container);
		setBackground(views);
		if (clockViews != null) views.addView(R.id.clock_container, clockViews.build());
		if (forecastViews != null) views.addView(R.id.forecast_container, forecastViews.build());
		return views;
	}
}
