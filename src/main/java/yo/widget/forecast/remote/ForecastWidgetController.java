package yo.widget.forecast.remote;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.Platform;
import rs.lib.time.Time;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WeatherIconFont;
import yo.widget.WidgetIntents;
import yo.widget.forecast.ForecastSettings;
import yo.widget.forecast.ForecastWidget;

/**
 * The forecast part of a widget (the clock widget's extended layout): a row of the next forecast
 * intervals of the moment model's location, each with its start time in the location's zone, its
 * weather icon and temperature, as many as the width (setSize, px) holds. A part at least
 * forecast_widget_large_min_height high shows large icons. Interactive, a click on the row opens
 * the main screen on the location; dimmed, the texts are faint. An embedded part (showTitle and
 * showButtons off) has no title or buttons of its own.
 */
public class ForecastWidgetController {
	private static final int LARGE_ICON_SIZE_SP = 30;

	public boolean showTitle = true;
	public boolean showButtons = true;
	public boolean embedded;

	private final Context myContext = Platform.getInstance().getContext();
	private final MomentModel myMomentModel;
	private WidgetStyle myStyle;
	private boolean myInteractive;
	private boolean myDimmed;
	private int myAppWidgetId;
	private ForecastWidget myForecastWidget;
	private ForecastSettings myForecastSettings;
	private int myWidth;
	private int myHeight;

	public ForecastWidgetController(MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	public WidgetViewsBuilder createWidgetData() {
		final RemoteViews row = new RemoteViews(myContext.getPackageName(), R.layout.forecast_widget_layout);
		Location location = myMomentModel.location;
		// without the location's info its time zone is not known: no items
		List<WeatherPoint> points = location.getInfo() == null ? null : location.weather.forecast.forecastPoints;
		// Items that fit the width: 720 px over a 120 px item width gives 6, and any remainder is
		// dropped. A width below one item gives no items.
		int count = myWidth / myContext.getResources().getDimensionPixelSize(R.dimen.forecast_widget_item_width);
		// Dimmed texts get alpha 0x33 (51 of 255), other texts are opaque. The style colour's own
		// alpha byte is dropped.
		int color = (myStyle.textColor & 0xffffff) | ((myDimmed ? 0x33 : 0xff) << 24);
		long now = Time.getCurrentGmt();
		WeatherIconPicker picker = new WeatherIconPicker();
		// Stops at the count, at the end of the list, or at once for a null list. Skipped points
		// do not use up the count.
		for (int i = 0; points != null && i < points.size() && count > 0; i++) {
			WeatherPoint point = points.get(i);
			// A point that starts exactly now counts as past.
			if (point.getStart() <= now) continue;
			count--;
			RemoteViews item = new RemoteViews(myContext.getPackageName(), R.layout.forecast_widget_item_layout);
			// Start times are GMT. They are shown in the moment's time zone.
			long localTime = Time.toLocal(point.getStart(), myMomentModel.moment.getTimeZone());
			item.setTextViewText(R.id.time, Platform.getInstance().getTimeFormatter().formatTime(localTime, false, true));
			int icon = picker.pickForDayTime(point.getWeather(), location.isNightAtGmt(point.getStart()));
			// -1 means no icon and gives an empty text. Otherwise the text is the icon set's
			// prefix followed by the number.
			item.setTextViewText(R.id.weather_icon, icon == -1 ? "" : WeatherIconFont.getIconPrefix(myStyle.iconSet) + icon);
			if (isLargeLayout()) item.setTextViewTextSize(R.id.weather_icon, TypedValue.COMPLEX_UNIT_SP, LARGE_ICON_SIZE_SP);
			item.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(point.getWeather(), false));
			item.setTextColor(R.id.time, color);
			item.setTextColor(R.id.temperature, color);
			if ("shape".equals(myStyle.iconSet)) item.setTextColor(R.id.weather_icon, color);
			row.addView(R.id.forecast_items, item);
		}
		// A dimmed row takes no click, even when it is interactive.
		if (myInteractive && !myDimmed) {
			row.setOnClickPendingIntent(R.id.forecast_items, WidgetIntents.createLocationIntent(myContext, myAppWidgetId, location.getId(), 6));
		}
		// The row is built here once, and the builder returns the same RemoteViews on every
		// build().
		return new WidgetViewsBuilder() {
			@Override
			public RemoteViews build() {
				return row;
			}
		};
	}

	/** The height (px) the part needs at least. */
	public int getMinHeight() {
		return myContext.getResources().getDimensionPixelSize(R.dimen.forecast_widget_min_height);
	}

	/**
	 * Sizes are in px. The width decides the item count and the height the icon size.
	 */
	public void setSize(int width, int height, boolean dimmed) {
		myWidth = width;
		myHeight = height;
	}

	public boolean isLargeLayout() {
		return myHeight >= myContext.getResources().getDimensionPixelSize(R.dimen.forecast_widget_large_min_height);
	}

	public void setStyle(WidgetStyle style) {
		myStyle = style;
	}

	public void setInteractive(boolean value) {
		myInteractive = value;
	}

	public void setDimmed(boolean value) {
		myDimmed = value;
	}

	public void setAppWidgetId(int appWidgetId) {
		myAppWidgetId = appWidgetId;
	}

	public void setForecastWidget(ForecastWidget forecastWidget) {
		myForecastWidget = forecastWidget;
	}

	public void setForecastSettings(ForecastSettings forecastSettings) {
		myForecastSettings = forecastSettings;
	}

	/** The row sends no intents of its own (its click opens the main screen), so none comes back. */
	public void handleIntent(Intent intent) {
	}
}
